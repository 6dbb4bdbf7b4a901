/*
 * Runs an EC2Handler through one life cycle against a fixed instance configuration: join, up to
 * thirty probes ten seconds apart, then leave, printing each step's outcome. Each helper passes
 * the shared request Properties to the handler and then reads the outcome from the plugin's
 * configuration properties. There, "shirako.target.code" equal to "0" means success, and anything
 * else makes the helper throw. The instance id and key pair name that join leaves in the plugin's
 * properties are copied into the request before probing, so probe and leave receive them.
 */
package edu.belrivan.cs.geni.dicloud.handlers;

import java.util.Properties;

import orca.shirako.plugins.ShirakoPlugin;

import org.apache.log4j.Logger;

public class TestEC2Handler {

	public TestEC2Handler() {
	}

	public static void main(String[] args) {
		
		// One Properties object is the request for join, probe and leave, so values added after
		// join reach the later calls.
		Properties p = new Properties();
		p.put("aws.cert.file", "/home/user/ec2/keys/cert-EXAMPLECERTID.pem");
		p.put("aws.pk.file", "/home/user/ec2/keys/pk-EXAMPLECERTID.pem");
		p.put("ec2.ami.id", "ami-eccf2285");
		p.put("ec2.instance.number", "1");
		p.put("ec2.instance.type", "m1.small");
		p.put("ec2.region", "us-east-1");
		p.put("ec2.availability.zone", "us-east-1a");
		
		try {
			// The plugin is initialized before the handler is built on it, and the handler is
			// initialized before any join.
			AWSPlugin plugin = new AWSPlugin();
			plugin.setLogger(Logger.getRootLogger());
			plugin.initialize();
			EC2Handler ec2Handler = new EC2Handler(plugin);
			ec2Handler.initialize();
			
			ec2_join(p, plugin, ec2Handler);
			
			// cache instance id
			p.put("ec2.instance.id", plugin.getConfigurationProperties().get("ec2.instance.id"));
			
			// cache key-pair, as join reports it
			p.put("ec2.key.pair.name", plugin.getConfigurationProperties().get("ec2.key.pair.name"));

			// the instance is terminated even when a probe fails
			try {
				// Thirty rounds with a ten-second sleep give roughly five minutes of probing; the
				// first failing probe throws and ends the loop early.
				for(int i=0; i<30; i++) {
					
					ec2_probe(p, plugin, ec2Handler);
					// The sleep also follows the last probe, so leave starts about ten seconds
					// after it.
					Thread.sleep(10000);
				}
			} finally {
				ec2_leave(p, plugin, ec2Handler);
			}
			
			
		} catch (Exception e) {
			// If join fails, control lands here directly without entering the try-finally, so no
			// leave is attempted.
			e.printStackTrace();
			
		}
		

	}
	
	private static void ec2_join(Properties p, ShirakoPlugin plugin, EC2Handler handler) throws Exception {
		
	
		handler.join(null, p);
		
		// check result and props
		Properties props = plugin.getConfigurationProperties();
		String result = props.getProperty("shirako.target.code");
		System.out.println("Join result code: "+result);
		System.out.println("AMI status: "+props.getProperty("shirako.target.code.message"));
		System.out.println("Error code:"+props.getProperty("shirako.exception.message"));
		System.out.println("Error stack:"+props.getProperty("shirako.exception.stack"));
		
		// A missing code reads as null and counts as failure, since the constant is on the left of
		// equals.
		if(!"0".equals(result))
			throw new Exception("Failed to create EC2 instance");
		
		return;
	}
	
	
	private static void ec2_probe(Properties p, ShirakoPlugin plugin, EC2Handler handler) throws Exception {
		handler.probe(null, p);
		
		// check result and props
		Properties props = plugin.getConfigurationProperties();
		String result = props.getProperty("shirako.target.code");
		System.out.println("Probing result code: "+result);
		
		// Instance details are printed only on success; a failure prints the error properties and
		// throws, which stops the probing loop in main.
		if("0".equals(result)) {
			System.out.println("AMI status: "+props.getProperty("shirako.target.code.message"));
			System.out.println("Instance id: "+props.getProperty("ec2.instance.id"));
			System.out.println("Public name: "+props.getProperty("ec2.public.name"));
			System.out.println("Private name: "+props.getProperty("ec2.private.name"));
			System.out.println("Public IP: "+props.getProperty("ec2.public.ip"));
			System.out.println("Private IP: "+props.getProperty("ec2.private.ip"));
			System.out.println("Instance state: "+props.getProperty("ec2.instance.state"));
			System.out.println("Key pair: "+props.getProperty("ec2.key.pair.name"));
			System.out.println("Start time: "+props.getProperty("ec2.start.time"));
			System.out.println("Availability zone: "+props.getProperty("ec2.availability.zone"));			
		} else {
			System.out.println("Error code:"+props.getProperty("shirako.exception.message"));
			System.out.println("Error stack:"+props.getProperty("shirako.exception.stack"));
			throw new Exception("Failed to probe EC2 instance");		
		}
	}
	
	private static void ec2_leave(Properties p, ShirakoPlugin plugin, EC2Handler handler) throws Exception {
		handler.leave(null, p);
		
		// check result and props
		Properties props = plugin.getConfigurationProperties();
		String result = props.getProperty("shirako.target.code");
		System.out.println("Leave result code: "+result);
		System.out.println("Status: "+props.getProperty("shirako.target.code.message"));
		System.out.println("Error code:"+props.getProperty("shirako.exception.message"));
		System.out.println("Error stack:"+props.getProperty("shirako.exception.stack"));
		
		if(!"0".equals(result))
			throw new Exception("Failed to terminate EC2 instance");
		
		return;
	}
	

}
