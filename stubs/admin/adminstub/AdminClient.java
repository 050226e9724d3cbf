/*
 * STAND-IN for the Swift admin console (the maker's own program, which cannot be had).
 * A command-line client: it builds an admin request (cmd, filename, fileContent), signs it with
 * an enveloped XML signature carrying its key in KeyInfo, Base64-encodes it and calls
 * AdminProcess.requestProcess on the SP's admin port over XML-RPC, printing the answer.
 *
 *   AdminClient <http://host:port> GET|UPDATE|DELETE|STATUS [sp_config.xml|sp_log.xml] [content file]
 */
package adminstub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AdminClient {

    private static final File KEYS = new File("stubs/admin");

    public static void main(String[] args) throws Exception {
        String content = args.length > 3 ? new String(Files.readAllBytes(new File(args[3]).toPath()), StandardCharsets.UTF_8) : null;
        Map<?, ?> answer = call(args[0], request(args[1], args.length > 2 ? args[2] : "sp_config.xml", content));
        for (Map.Entry<?, ?> entry : answer.entrySet()) {
            Object value = entry.getValue();
            if ("MSG".equals(entry.getKey())) {
                value = new String(Base64.getMimeDecoder().decode((String) value), StandardCharsets.UTF_8);
            }
            System.out.println(entry.getKey() + " = " + value);
        }
    }

    /** The signed, Base64-encoded admin request. */
    public static String request(String cmd, String fileName, String fileContent) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().newDocument();
        Element root = doc.createElement("AdminRequest");
        doc.appendChild(root);
        root.appendChild(doc.createElement("cmd")).setTextContent(cmd);
        root.appendChild(doc.createElement("filename")).setTextContent(fileName);
        Element contentElement = (Element) root.appendChild(doc.createElement("fileContent"));
        if (fileContent != null) {
            Document file = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(fileContent.getBytes(StandardCharsets.UTF_8)));
            contentElement.appendChild(doc.importNode(file.getDocumentElement(), true));
        }
        sign(root);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return Base64.getMimeEncoder().encodeToString(out.toByteArray());
    }

    public static Map<?, ?> call(String url, String request) throws Exception {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(url));
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        return (Map<?, ?>) client.execute("AdminProcess.requestProcess", new Object[] {request});
    }

    private static void sign(Element root) throws Exception {
        String pem = new String(Files.readAllBytes(new File(KEYS, "admin_key.pem").toPath()), StandardCharsets.US_ASCII);
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        PublicKey publicKey = CertificateFactory.getInstance("X.509")
                .generateCertificate(Files.newInputStream(new File(KEYS, "admin_cert.pem").toPath())).getPublicKey();

        XMLSignatureFactory xml = XMLSignatureFactory.getInstance("DOM");
        KeyInfoFactory keyInfo = xml.getKeyInfoFactory();
        xml.newXMLSignature(
                xml.newSignedInfo(
                        xml.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                        xml.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
                        Collections.singletonList(xml.newReference("", xml.newDigestMethod(DigestMethod.SHA256, null),
                                Collections.singletonList(xml.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
                                null, null))),
                keyInfo.newKeyInfo(Collections.singletonList(keyInfo.newKeyValue(publicKey))))
                .sign(new DOMSignContext(privateKey, root));
    }
}
