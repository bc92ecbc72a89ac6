package com.renvalor.util;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.util.Arrays;
import java.util.List;

/**
 * The S3 client of storage.xml: its s3.endPointURL, s3.region, s3.accessKey and s3.secreteKey.
 */
public class S3ClientFactory {

	private static AmazonS3 client;
	private static List<String> clientSettings;

	/**
	 * Reuses one client until the endpoint, region or either key changes, then builds a new one.
	 * The method is synchronized so that the cached client and the settings it was built from are
	 * always read and replaced together.
	 */
	public static synchronized AmazonS3 withEndPointURL() {
		if (StorageConfigurations.s3Properties == null) {
			StorageConfigurations.isS3Configured();
		}
		String endPointURL = StorageConfigurations.endPointURL();
		String region = StorageConfigurations.region();
		List<String> settings = Arrays.asList(endPointURL, region, StorageConfigurations.accessKey(),
				StorageConfigurations.secreteKey());
		// The lists are compared element by element, so the same four values, including nulls in
		// the same places, return the cached client.
		if (client != null && settings.equals(clientSettings)) {
			return client;
		}
		AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
				.withCredentials(new AWSStaticCredentialsProvider(
						new BasicAWSCredentials(StorageConfigurations.accessKey(), StorageConfigurations.secreteKey())));
		// Without a valid endpoint URL, the region alone picks the AWS endpoint.
		if (!StringUtil.isValid(endPointURL)) {
			client = builder.withRegion(region).build();
		} else {
			// a store other than AWS (S3Proxy, MinIO, ...) is reached by path, not by a bucket host name
			client = builder.withEndpointConfiguration(new EndpointConfiguration(endPointURL, region))
					.withPathStyleAccessEnabled(!StorageConfigurations.isS3Endpoint(endPointURL)).build();
		}
		clientSettings = settings;
		return client;
	}
}
