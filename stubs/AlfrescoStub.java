// Stand-in for an Alfresco repository, not Alfresco itself: the two CMIS AtomPub calls that CreateFolder
// makes, on folders held in memory, behind HTTP Basic auth over HTTPS. Start: java stubs/AlfrescoStub.java <port> <user> <password>
// Its key for localhost (keytool -genkeypair, password changeit) is the client's trust store.
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class AlfrescoStub {
	static final String BASE = "/alfresco/api/-default-/public/cmis/versions/1.1/atom/";

	record Folder(String id, String parentId, String name, String title, String description) {
	}

	final Map<String, Folder> folders = new ConcurrentHashMap<>();
	final Folder root = new Folder(UUID.randomUUID().toString(), null, "", null, null);
	private final String credentials;
	HttpsServer server;

	AlfrescoStub(String user, String password) {
		credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		folders.put(root.id(), root);
	}

	AlfrescoStub start(int port) throws Exception {
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(KeyStore.getInstance(new File("stubs/alfresco-stub.jks"), "changeit".toCharArray()), "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext(BASE, this::handle);
		server.start();
		return this;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(BASE.length());
		// Takes the value of the first query parameter, whatever its name, and turns a missing
		// query into the text "null". Alfresco instead reads the path and the parent id from
		// parameters named path and id.
		String param = URLDecoder.decode(String.valueOf(exchange.getRequestURI().getRawQuery()), StandardCharsets.UTF_8).replaceFirst("^\\w+=", "");
		if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			answer(exchange, 401, "Unauthorized");
		} else if (call.equals("GET path")) {
			Folder folder = root;
			for (String name : param.split("/")) {
				folder = folder == null || name.isEmpty() ? folder : child(folder.id(), name);
			}
			answer(exchange, folder == null ? 404 : 200, folder == null ? "No folder at " + param : entry(folder));
		} else if (call.equals("POST children") && folders.containsKey(param)) {
			create(exchange, param);
		} else {
			answer(exchange, 404, "Not found");
		}
	}

	// reads the posted entry: its title is the name, cm:title and cm:description come under alf:setAspects
	private void create(HttpExchange exchange, String parentId) throws IOException {
		String name, title = null, description = null;
		try {
			Element entry = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
			name = entry.getElementsByTagName("title").item(0).getTextContent();
			NodeList properties = entry.getElementsByTagName("alf:setAspects").getLength() == 0 ? null
					: ((Element) entry.getElementsByTagName("alf:setAspects").item(0)).getElementsByTagName("cmis:propertyString");
			for (int i = 0; properties != null && i < properties.getLength(); i++) {
				Element property = (Element) properties.item(i);
				String value = property.getElementsByTagName("cmis:value").item(0).getTextContent();
				title = property.getAttribute("propertyDefinitionId").equals("cm:title") ? value : title;
				description = property.getAttribute("propertyDefinitionId").equals("cm:description") ? value : description;
			}
		} catch (Exception e) {
			answer(exchange, 400, "Bad entry: " + e.getMessage());
			return;
		}
		if (child(parentId, name) != null) {
			answer(exchange, 409, "The folder already holds " + name);
		} else {
			Folder folder = new Folder(UUID.randomUUID().toString(), parentId, name, title, description);
			folders.put(folder.id(), folder);
			answer(exchange, 201, entry(folder));
		}
	}

	private Folder child(String parentId, String name) {
		return folders.values().stream().filter(f -> parentId.equals(f.parentId()) && f.name().equals(name)).findFirst().orElse(null);
	}

	// the entry as CreateFolder reads it: atom:title, then the node ref as the first cmis:propertyId
	private static String entry(Folder folder) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><atom:entry xmlns:atom=\"http://www.w3.org/2005/Atom\" xmlns:cmisra=\"http://docs.oasis-open.org/ns/cmis/restatom/200908/\" xmlns:cmis=\"http://docs.oasis-open.org/ns/cmis/core/200908/\">"
				+ "<atom:title>" + escape(folder.name()) + "</atom:title><cmisra:object><cmis:properties>"
				+ "<cmis:propertyId propertyDefinitionId=\"cmis:objectId\"><cmis:value>workspace://SpacesStore/" + folder.id() + "</cmis:value></cmis:propertyId>"
				+ property("cm:title", folder.title()) + property("cm:description", folder.description()) + "</cmis:properties></cmisra:object></atom:entry>";
	}

	private static String property(String id, String value) {
		return value == null ? "" : "<cmis:propertyString propertyDefinitionId=\"" + id + "\"><cmis:value>" + escape(value) + "</cmis:value></cmis:propertyString>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/atom+xml;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		new AlfrescoStub(args[1], args[2]).start(Integer.parseInt(args[0]));
		System.out.println("Alfresco stand-in on https://localhost:" + args[0]);
	}
}
