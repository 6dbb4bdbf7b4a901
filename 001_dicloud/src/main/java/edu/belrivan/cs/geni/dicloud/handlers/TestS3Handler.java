/*
 * Exercises an S3Handler in order: it creates a bucket through join, probes it three times ten
 * seconds apart and deletes it through leave. It then probes a bucket name that should not exist
 * and prints a FAILED line if that probe succeeds. After each handler call the result is read from
 * the plugin's configuration properties, with code "0" as success and any other value thrown as an
 * Exception.
 */
package edu.belrivan.cs.geni.dicloud.handlers;

import java.util.Properties;

import orca.shirako.plugins.ShirakoPlugin;

import org.apache.log4j.Logger;

public class TestS3Handler {

	public TestS3Handler() {
	}

	public static void main(String[] args) {
		
		
		// Declared outside the try so the later blocks can use them; a setup failure exits the JVM
		// with status -1, so those blocks never see them null.
		AWSPlugin plugin = null;
		S3Handler s3Handler = null;
		Properties p = null;
		
		try {
			plugin = new AWSPlugin();
			plugin.setLogger(Logger.getRootLogger());
			plugin.initialize();
			s3Handler = new S3Handler(plugin);
			s3Handler.initialize();
			p = new Properties();
		} catch (Exception e1) {
			System.out.println("Failed to initialize handler/plugin");
			e1.printStackTrace();
			System.exit(-1);
		}
		
		try {
			p.put("s3.bucket.name", "geni-dicloud-s3handlertest");
			
			s3_join(p, plugin, s3Handler);
			
			// the bucket is deleted even when a probe fails
			try {
				for(int i=0; i<3; i++) {
					
					s3_probe(p, plugin, s3Handler);
					Thread.sleep(10000);
				}
			} finally {
				// Deletion runs even when a probe throws, but not when join fails, since join sits
				// outside this try.
				s3_leave(p, plugin, s3Handler);
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
			
		}

		// Runs whatever the outcome of the first block, reusing p with only the bucket name
		// replaced.
		try {
			// test failures
			p.put("s3.bucket.name", "NonExistingBucketShouldFail");
			
			s3_probe(p, plugin, s3Handler);
			// Reached only when the probe returned code "0" for the missing bucket.
			System.out.println("FAILED: Did not get an error on non existing S3 bucket");
		} catch (Exception e) {
			// this is expected
		}
				

	}
	
	private static void s3_join(Properties p, ShirakoPlugin plugin, S3Handler handler) throws Exception {
		
	
		handler.join(null, p);
		
		// check result and props
		Properties props = plugin.getConfigurationProperties();
		String result = props.getProperty("shirako.target.code");
		System.out.println("Join result code: "+result);
		System.out.println("command status: "+props.getProperty("shirako.target.code.message"));
		System.out.println("Error code:"+props.getProperty("shirako.exception.message"));
		System.out.println("Error stack:"+props.getProperty("shirako.exception.stack"));
		
		// A null code also fails here, because the constant is on the left of equals.
		if(!"0".equals(result))
			throw new Exception("Failed to create s3 bucket");
		
		return;
	}
	
	
	private static void s3_probe(Properties p, ShirakoPlugin plugin, S3Handler handler) throws Exception {
		handler.probe(null, p);
		
		// check result and props
		Properties props = plugin.getConfigurationProperties();
		String result = props.getProperty("shirako.target.code");
		System.out.println("Probing result code: "+result);
		
		if("0".equals(result)) {
			System.out.println("command status: "+props.getProperty("shirako.target.code.message"));			
		} else {
			System.out.println("Error code:"+props.getProperty("shirako.exception.message"));
			System.out.println("Error stack:"+props.getProperty("shirako.exception.stack"));
			throw new Exception("Failed to probe s3 bucket");		
		}
	}
	
	private static void s3_leave(Properties p, ShirakoPlugin plugin, S3Handler handler) throws Exception {
		handler.leave(null, p);
		
		// check result and props
		Properties props = plugin.getConfigurationProperties();
		String result = props.getProperty("shirako.target.code");
		System.out.println("Leave result code: "+result);
		System.out.println("Status: "+props.getProperty("shirako.target.code.message"));
		System.out.println("Error code:"+props.getProperty("shirako.exception.message"));
		System.out.println("Error stack:"+props.getProperty("shirako.exception.stack"));
		
		if(!"0".equals(result))
			throw new Exception("Failed to delete s3 bucket");
		
		return;
	}
	

}
