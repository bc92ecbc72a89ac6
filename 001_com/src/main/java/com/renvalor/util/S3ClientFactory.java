package com.renvalor.util;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

/**
 * The S3 client of storage.xml: its s3.endPointURL, s3.region, s3.accessKey and s3.secreteKey.
 */
public class S3ClientFactory {

	public static AmazonS3 withEndPointURL() {
		if (StorageConfigurations.s3Properties == null) {
			StorageConfigurations.isS3Configured();
		}
		String endPointURL = StorageConfigurations.endPointURL();
		String region = StorageConfigurations.region();
		AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
				.withCredentials(new AWSStaticCredentialsProvider(
						new BasicAWSCredentials(StorageConfigurations.accessKey(), StorageConfigurations.secreteKey())));
		if (!StringUtil.isValid(endPointURL)) {
			return builder.withRegion(region).build();
		}
		// a store other than AWS (S3Proxy, MinIO, ...) is reached by path, not by a bucket host name
		return builder.withEndpointConfiguration(new EndpointConfiguration(endPointURL, region))
				.withPathStyleAccessEnabled(!StorageConfigurations.isS3Endpoint(endPointURL)).build();
	}
}
