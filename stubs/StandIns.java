package stubs;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Properties;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * Starts every stand-in for a manual run, each on its fixed loopback port, keeping what it receives under one folder:
 * SES 8091, Zoho 8092, the captcha verifier 8093, Google Cloud Storage 8094, and S3Proxy (S3, buckets as folders) 8095.
 * Prints the settings that point the program at them.
 */
public class StandIns {

	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "standins");
		SesStandIn.start(8091, new File(dir, "ses-mail"), "company.example");
		ZohoStandIn.start(8092, new File(dir, "zoho-leads"), "zoho-client", "zoho-secret", "zoho-refresh");
		CaptchaStandIn.start(8093, "captcha-secret");
		File gcsDir = new File(dir, "gcs");
		GcsStandIn.start(8094, gcsDir);
		File gcsKey = new File(dir, "storage-gcs.json");
		Files.writeString(gcsKey.toPath(), GcsStandIn.newServiceAccount(gcsDir, "storage@stand-in.iam.gserviceaccount.com", "ycrash", "http://127.0.0.1:8094/token"));

		File s3Dir = new File(dir, "s3");
		new File(s3Dir, "ycrash").mkdirs();
		new File(s3Dir, "ycrashdumps").mkdirs();
		Properties s3Properties = new Properties();
		s3Properties.setProperty("jclouds.filesystem.basedir", s3Dir.getAbsolutePath());
		BlobStoreContext context = ContextBuilder.newBuilder("filesystem").overrides(s3Properties).build(BlobStoreContext.class);
		startS3Proxy(context.getBlobStore(), 8095);

		System.out.println("Stand-ins started under " + dir.getAbsolutePath() + ". Start the program with:\n"
				+ "  -DsesEndpoint=http://127.0.0.1:8091 -Daws.accessKeyId=local -Daws.secretKey=local\n"
				+ "  -DzohoTokenURL=http://127.0.0.1:8092/oauth/v2/token -DzohoLeadsURL=http://127.0.0.1:8092/crm/v6/Leads"
				+ " (zoho.xml: clientId zoho-client, clientSecret zoho-secret, refreshToken zoho-refresh)\n"
				+ "  -DcaptchaVerifyURL=http://127.0.0.1:8093/siteverify -DcaptchaSecret=captcha-secret (a token: POST http://127.0.0.1:8093/token)\n"
				+ "  -DgcsEndpoint=http://127.0.0.1:8094 (storage-gcs.json: " + gcsKey.getAbsolutePath() + ")\n"
				+ "  storage.xml: s3.endPointURL http://127.0.0.1:8095, s3.region us-east-1, s3.accessKey access-key, s3.secreteKey secret-key,"
				+ " s3.bucketName ycrash (objects in " + s3Dir.getAbsolutePath() + ")");
		Thread.currentThread().join();
	}

	/**
	 * S3Proxy over the blob store on the loopback port (0: any free one), with the key pair access-key/secret-key;
	 * returns once it answers.
	 */
	public static S3Proxy startS3Proxy(BlobStore blobStore, int port) throws Exception {
		S3Proxy s3Proxy = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create("http://127.0.0.1:" + port))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "access-key", "secret-key").build();
		s3Proxy.start();
		while (!"STARTED".equals(s3Proxy.getState())) {
			Thread.sleep(10);
		}
		return s3Proxy;
	}
}
