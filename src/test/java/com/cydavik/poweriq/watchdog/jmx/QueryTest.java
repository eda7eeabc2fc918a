package com.cydavik.poweriq.watchdog.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

import org.junit.Test;

public class QueryTest {
	public interface SampleMBean {
		String getName();
		String getMissing();
	}

	public static class Sample implements SampleMBean {
		public String getName() { return "O'Brien"; }
		public String getMissing() { return null; }
	}

	static class Result {
		int code;
		String out, err;
	}

	static JMXConnectorServer startAgent(JMXAuthenticator authenticator) throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		MBeanServer server = MBeanServerFactory.newMBeanServer();
		server.registerMBean(new Sample(), new ObjectName("test:name=it's"));
		Map<String, Object> environment = new HashMap<String, Object>();
		if (authenticator != null) {
			environment.put(JMXConnectorServer.AUTHENTICATOR, authenticator);
		}
		JMXConnectorServer agent = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi://127.0.0.1"), environment, server);
		agent.start();
		return agent;
	}

	static Result run(String... args) throws Exception {
		File out = File.createTempFile("query", ".out"), err = File.createTempFile("query", ".err");
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), Query.class.getName());
		builder.command().addAll(Arrays.asList(args));
		Result result = new Result();
		result.code = builder.redirectOutput(out).redirectError(err).start().waitFor();
		result.out = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		result.err = new String(Files.readAllBytes(err.toPath()), "UTF-8");
		out.delete();
		err.delete();
		return result;
	}

	static String silentUri() throws Exception {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		return "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi";
	}

	@Test
	public void dumpsEveryBeanAsPerlHash() throws Exception {
		JMXConnectorServer agent = startAgent(null);
		try {
			Result result = run("--uri", agent.getAddress().toString());
			assertEquals(result.err, 0, result.code);
			assertTrue(result.out.startsWith("{\n"));
			assertTrue(result.out.endsWith("\n}\n"));
			assertTrue(result.out.contains("\t'test:name=it\\'s' => {\n"));
			assertTrue(result.out.contains("\t\t'Name' => 'O\\'Brien',\n"));
			assertTrue(result.out.contains("\t\t'Missing' => undef,\n"));
			assertTrue(result.out.contains("\t},\n\n"));
		} finally {
			agent.stop();
		}
	}

	@Test
	public void passesUserAndPasswordAsCredentials() throws Exception {
		JMXConnectorServer agent = startAgent(new JMXAuthenticator() {
			public Subject authenticate(Object credentials) {
				if (!Arrays.equals((String[])credentials, new String[] { "admin", "secret" })) {
					throw new SecurityException("Bad login");
				}
				return null;
			}
		});
		try {
			String uri = agent.getAddress().toString();
			Result result = run("-u", uri, "--username", "admin", "-P", "secret");
			assertEquals(result.err, 0, result.code);
			assertTrue(result.out.contains("'Name' => 'O\\'Brien'"));
			result = run("-u", uri, "-U", "admin", "--pass", "wrong");
			assertNotEquals(0, result.code);
			assertTrue(result.err.contains("SecurityException: Bad login"));
		} finally {
			agent.stop();
		}
	}

	@Test
	public void optionErrorsExitTenBeforeConnecting() throws Exception {
		Result result = run("--uri");
		assertEquals(10, result.code);
		assertTrue(result.err.contains("Missing argument for option 'u'\n"));
		result = run("-u", silentUri(), "-x");
		assertEquals(10, result.code);
		assertTrue(result.err.contains("The option 'x' is not valid\n"));
		assertEquals("", result.out);
	}

	@Test
	public void connectionFailuresExitWithTheirCodes() throws Exception {
		Result result = run("-u", "rmi://127.0.0.1/jmxrmi");
		assertEquals(1, result.code);
		assertTrue(result.err.contains("java.net.MalformedURLException"));
		result = run("-u", silentUri());
		assertEquals(2, result.code);
		assertTrue(result.err.contains("java.io.IOException"));
	}
}
