/*
 * Serves this SP's metadata as a freshly signed XML document. requestProcess loads the
 * configuration, the shared metadata object and this SP's key pair from servlet-context
 * attributes. metadataProcess then builds an RSA-SHA1 XML signature with exclusive
 * canonicalization, attaches it to the metadata, signs it and writes the serialized XML to the
 * response. Any failure redirects to the configured error page with code 7600.
 */
package kr.co.jallalor.swift.sp.profile.process;

import java.io.IOException;
import java.io.OutputStream;
import java.security.Key;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import kr.co.jallalor.swift.common.configuration.ConfigurationManager;
import kr.co.jallalor.swift.common.profile.process.CommandProcess;
import kr.co.jallalor.swift.common.util.BaseUtil;

import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilder;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.Signer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataProcess implements CommandProcess {

	private ServletContext application;

	private HttpSession session;

	private ConfigurationManager configurationManager;

	private EntityDescriptor metadataObject;

	/**
	 * Holds this SP's own key pair under the names myPublicKey and myPrivateKey.
	 */
	private Map<String, Key> mySignatureKeyMap;

	private static final Logger LOG = LoggerFactory.getLogger(MetadataProcess.class);

	public void requestProcess(final HttpServletRequest request,
			final HttpServletResponse response) throws IOException, ServletException {

		this.session = request.getSession();
		this.application = this.session.getServletContext();

		this.configurationManager = (ConfigurationManager) this.application
				.getAttribute("SwiftConfigurationManager");
		this.metadataObject = (EntityDescriptor) this.application
				.getAttribute("SwiftMetadataObject");
		this.mySignatureKeyMap = (Map<String, Key>) this.application
				.getAttribute("SwiftMySignatureKeyMap");

		metadataProcess(request, response);
	}

	/**
	 * Depends on the fields assigned in requestProcess, which must run first.
	 */
	public void metadataProcess(final HttpServletRequest request,
			final HttpServletResponse response) throws IOException, ServletException {
		try {
			XMLObjectBuilder sigBuilder = Configuration.getBuilderFactory()
					.getBuilder(Signature.DEFAULT_ELEMENT_NAME);
			Signature sig = (Signature) sigBuilder
					.buildObject(Signature.DEFAULT_ELEMENT_NAME);

			RSAPublicKey publicKey = (RSAPublicKey) this.mySignatureKeyMap
					.get("myPublicKey");
			RSAPrivateKey privateKey = (RSAPrivateKey) this.mySignatureKeyMap
					.get("myPrivateKey");

			sig.setSigningCredential(SecurityHelper.getSimpleCredential(publicKey,
					privateKey));

			sig.setSignatureAlgorithm("http://www.w3.org/2000/09/xmldsig#rsa-sha1");

			sig.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");

			// 공유 메타데이터 객체에 서명을 붙여 직렬화하므로 동시 요청은 차례로 처리
			String metadataString;
			synchronized (this.metadataObject) {
				this.metadataObject.setSignature(sig);

				Marshaller marshaller = Configuration.getMarshallerFactory().getMarshaller(
						this.metadataObject);
				// Marshalling builds the DOM that Signer.signObject computes the signature over,
				// so it must come before signing. Each call replaces the previous signature on the
				// shared object.
				marshaller.marshall(this.metadataObject);

				Signer.signObject(sig);


				metadataString = BaseUtil.stringFromXMLObject(this.metadataObject);
			}

			OutputStream os = response.getOutputStream();
			// getBytes encodes the XML with the platform default charset.
			os.write(metadataString.getBytes());
			os.close();
		}	catch (Exception e) {
			LOG.error("에러코드 : 7600", e);
			response.sendRedirect(getErrorUrl() + "?errcode=7600");
		}

	}

	private String getErrorUrl() {
		return "../" + this.configurationManager.getElementValue("ErrorPage");
	}

}
