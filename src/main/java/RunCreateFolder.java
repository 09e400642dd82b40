import java.util.HashMap;
import java.util.Map;

import org.ow2.bonita.definition.activity.ConnectorExecutor;

// The host's part: hands CreateFolder and its inputs, given as setterName=value arguments, to the Bonita engine's connector runner.
public class RunCreateFolder {
	public static void main(String[] args) throws Exception {
		Map<String, Object[]> inputs = new HashMap<String, Object[]>();
		for (String arg : args) {
			inputs.put(arg.substring(0, arg.indexOf('=')), new Object[] { arg.substring(arg.indexOf('=') + 1) });
		}
		System.out.println(ConnectorExecutor.executeConnector(new CreateFolder(), inputs));
	}
}
