/*
 * Creates a folder in an Alfresco repository through its CMIS 1.1 AtomPub API, as a Bonita process
 * connector. The process sets the connection details and folder data through the setters.
 * executeConnector then resolves root_path to a repository id with a GET and passes that id to a
 * POST that creates the child folder. On a 201 response it reads the new folder's id and title
 * into the output fields. Any other status sets both outputs to a fixed message. Each HTTP call
 * opens its own client and shuts it down in a finally block.
 */
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.ow2.bonita.connector.core.ConnectorError;
import org.ow2.bonita.connector.core.ProcessConnector;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CreateFolder extends ProcessConnector {
	private String root_path;
	private String folder_name;
	private String folder_description;
	private String folder_title;
	private String created_folder_uuid;
	private String created_folder_name;
	private String object_uuid;
	private int return_status;
	private String remove = "workspace://SpacesStore/";
	private String alfresco_host;
	private String alfresco_port;
	private String alfresco_username;
	private String alfresco_password;
	
	
	/**
	 * Looks up the object at object_path and returns its id, also storing it in object_uuid. Any
	 * failure, including a missing element, is rethrown as a RuntimeException that carries only
	 * the original message.
	 */
	private String getObjectUUID(String object_path){
        DefaultHttpClient client = new DefaultHttpClient();
        try{
		String creds = alfresco_username+":"+alfresco_password;
      	// The path is URL-encoded as a query parameter. The port suffix is added only when a port
      	// was set, so a null port falls back to the HTTPS default.
      	HttpGet http_get = new HttpGet("https://"+alfresco_host.trim()+(alfresco_port != null ? ":"+alfresco_port.trim() : "")+"/alfresco/api/-default-/public/cmis/versions/1.1/atom/path?path="+URLEncoder.encode(object_path, "utf-8"));
		String contentType = "application/atom+xml;type=entry;charset=UTF-8";
        http_get.setHeader("Content-type", contentType);
		// Basic authentication encodes "username:password" with the platform default charset.
		http_get.setHeader("Authorization", "Basic "+ Base64.encodeBase64String(creds.getBytes()).trim());
		HttpResponse response =  client.execute(http_get);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities in the server response
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		String responseXml =	EntityUtils.toString(response.getEntity(),"utf-8");
		Document doc = db.parse(new InputSource(new ByteArrayInputStream(responseXml.getBytes("utf-8"))));
	    doc.getDocumentElement().normalize();
	    NodeList nList = doc.getElementsByTagName("atom:entry");
	    // Only the first atom:entry and its first cmis:propertyId are read. If the response has no
	    // entry, item(0) gives null and the next call throws, which the catch below rewraps.
	    Node node = nList.item(0);
	    Element eElement = (Element) node;
	    NodeList idList = eElement.getElementsByTagName("cmis:propertyId");
	    object_uuid = idList.item(0).getTextContent();
	    if (object_uuid.contains("workspace")) {
			object_uuid = object_uuid.replace(remove, "").trim();
		}
	    System.out.println("object uuid is : " + object_uuid);
	    }catch (Exception e) {
	    	e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}finally {
			client.getConnectionManager().shutdown();
		}
		return object_uuid;
	}
	
	
	/**
	 * Posts a new folder entry under the folder with the given id and returns the HTTP status. The
	 * created id and name are parsed only when the status is 201.
	 */
	private int createFolder(String alfresco_folder_uuid){
        DefaultHttpClient client = new DefaultHttpClient();
        try{
		String creds = alfresco_username+":"+ alfresco_password;
      	HttpPost http_post = new HttpPost("https://"+alfresco_host+(alfresco_port!= null ? ":"+alfresco_port : "")+"/alfresco/api/-default-/public/cmis/versions/1.1/atom/children?id="+alfresco_folder_uuid.trim());
		String contentType = "application/atom+xml;type=entry;charset=UTF-8";
        http_post.setHeader("Content-type", contentType);
        http_post.setEntity(new StringEntity(createFolderXML(folder_name, folder_title, folder_description), ContentType.create("application/xml", "UTF-8")));
		http_post.setHeader("Authorization", "Basic "+ Base64.encodeBase64String(creds.getBytes()).trim());
		HttpResponse response =  client.execute(http_post);
		return_status = response.getStatusLine().getStatusCode();
		// An early return still runs the finally block, so the connection is shut down. The output
		// fields keep their previous values.
		if (return_status != 201) return return_status;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities in the server response
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		String responseXml =	EntityUtils.toString(response.getEntity(),"utf-8");
		Document doc = db.parse(new InputSource(new ByteArrayInputStream(responseXml.getBytes("utf-8"))));
	    doc.getDocumentElement().normalize();
	    NodeList nList = doc.getElementsByTagName("atom:entry");
	    Node node = nList.item(0);
	    Element eElement = (Element) node;
	    NodeList idList = eElement.getElementsByTagName("cmis:propertyId");
	    // The folder name is read from the first atom:title of the returned entry.
	    NodeList nameList = eElement.getElementsByTagName("atom:title");
	    created_folder_uuid = idList.item(0).getTextContent();
	    if (created_folder_uuid.contains("workspace")) {
	    	created_folder_uuid = created_folder_uuid.replace(remove, "").trim();
	    }
	    created_folder_name = nameList.item(0).getTextContent().trim();
	}catch (Exception e) {
		e.printStackTrace();
		throw new RuntimeException(e.getMessage());
	}finally {
		client.getConnectionManager().shutdown();
	}
	return return_status; 
	}
	
	/**
	 * Builds the Atom entry for a cmis:folder. folder_name must be non-null because it is trimmed
	 * directly, while a null title or description becomes "". Values are XML-escaped before they
	 * are inserted.
	 */
	private String createFolderXML(String folder_name, String folder_title, String folder_description){
		String FOLDER_NAME = StringEscapeUtils.escapeXml(folder_name.trim().replaceAll("\"", "\\\""));
		// strip HTML tags from the description
		String STRIPPED = (folder_description == null ? "" : folder_description).trim().replaceAll("\\<.*?\\>", "");
		// The tag-stripping regex is non-greedy, so "<p>Hi</p>" becomes "Hi" and not an empty
		// string.
		String SUMMARY = StringEscapeUtils.escapeXml(STRIPPED.replaceAll("\"", "\\\""));
		String TITLE = StringEscapeUtils.escapeXml((folder_title == null ? "" : folder_title).trim().replaceAll("\"", "\\\""));
				
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:cmisra=\"http://docs.oasis-open.org/ns/cmis/restatom/200908/\" xmlns:cmis=\"http://docs.oasis-open.org/ns/cmis/core/200908/\" xmlns:alf=\"http://www.alfresco.org\">";
		
		xml = xml + "<title>"+FOLDER_NAME+"</title>";
			  
		xml = xml + "<cmisra:object><cmis:properties><cmis:propertyId propertyDefinitionId=\"cmis:objectTypeId\"><cmis:value>cmis:folder</cmis:value></cmis:propertyId>";
		
		// The test uses the raw arguments, not the stripped ones. A description of only "<br>"
		// still adds the titled aspect, but its description property is then left out.
		if ((folder_title != null && !folder_title.isEmpty()) || (folder_description != null && !folder_description.isEmpty())){
		xml = xml + "<alf:setAspects><alf:aspectsToAdd>P:cm:titled</alf:aspectsToAdd><alf:properties>";
		
			
			// SUMMARY is never null here, so only emptiness decides. For example, a title of null
			// with a description of "<b>Hi</b>" writes a description of "Hi" and an empty title.
			if(SUMMARY != null && !SUMMARY.isEmpty()){
			xml = xml +"<cmis:propertyString propertyDefinitionId=\"cm:description\" queryName=\"cm:description\">"+
						"<cmis:value>"+SUMMARY+"</cmis:value>"+
						"</cmis:propertyString>";
			}
			
			// Whenever the aspect block is written, cm:title is included, even as an empty value.
			xml = xml +"<cmis:propertyString propertyDefinitionId=\"cm:title\" queryName=\"cm:title\">"+
					"<cmis:value>"+TITLE+"</cmis:value>"+
					"</cmis:propertyString>"+
					"</alf:properties></alf:setAspects>";
		}

		xml = xml + "</cmis:properties></cmisra:object></entry>";
		
		return xml;
	}
	
	
	@Override
	protected void executeConnector() throws Exception {
		// The root path is trimmed before lookup and the resolved id is trimmed again before the
		// POST. A failed lookup throws out of this method before either output is set.
		if (createFolder(getObjectUUID(this.root_path.trim()).trim()) != 201) {
			created_folder_name = "Folder could not be created";
			created_folder_uuid = "Folder could not be created";
		}
		System.out.println("Folder : "+created_folder_name+" with uuid : "+created_folder_uuid+" is created!!!!!");
	}

	@Override
	protected List<ConnectorError> validateValues() {
		return null;
	}

	/**
	 * Output read by the process after execution. It holds the new id, or the failure message when
	 * the status was not 201.
	 */
	public String getCreated_folder_uuid() {
		return created_folder_uuid;
	}

	public String getCreated_folder_name() {
		return created_folder_name;
	}

	public void setFolder_title(String folder_title) {
		this.folder_title = folder_title;
	}

	public void setRoot_path(String root_path) {
		this.root_path = root_path;
	}

	public void setAlfresco_password(String alfresco_password) {
		this.alfresco_password = alfresco_password;
	}

	public void setAlfresco_host(String alfresco_host) {
		this.alfresco_host = alfresco_host;
	}

	public void setAlfresco_username(String alfresco_username) {
		this.alfresco_username = alfresco_username;
	}

	public void setFolder_description(String folder_description) {
		this.folder_description = folder_description;
	}

	public void setFolder_name(String folder_name) {
		this.folder_name = folder_name;
	}
	
	public void setAlfresco_port(String alfresco_port) {
		this.alfresco_port = alfresco_port;
	}
}
