/*
 * Tests the Query command-line tool end to end by starting an in-process JMX connector server that
 * holds one sample bean, then launching Query in a child JVM and checking its printed output and
 * exit status. startAgent builds the server, and run spawns the process and stores the exit status
 * in the shared code field. Each assertion on code must follow its matching run call. silentUri
 * supplies an address where nothing listens, for the failure cases.
 */
package com.cydavik.poweriq.watchdog.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

public class QueryTest {
	public interface SampleMBean {
		String getName();
		String getMissing();
		String getDir();
		String[] getArgs();
	}

	public static class Sample implements SampleMBean {
		public String getName() { return "O'Brien"; }
		public String getMissing() { return null; }
		public String getDir() { return "C:\\Temp\\"; }
		public String[] getArgs() { return new String[] { "a", "b" }; }
	}

	/**
	 * Exit status of the most recent run call; it is meaningful only after run returns.
	 */
	int code;

	static JMXConnectorServer startAgent(JMXAuthenticator authenticator) throws Exception {
		// Makes RMI stubs advertise the loopback address, so the child JVM reaches the server
		// through 127.0.0.1.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		MBeanServer server = MBeanServerFactory.newMBeanServer();
		// The object name and the Name value contain a single quote and Dir contains backslashes,
		// so the tests can check how Query escapes them.
		server.registerMBean(new Sample(), new ObjectName("test:name=it's"));
		Map<String, Object> environment = new HashMap<String, Object>();
		if (authenticator != null) {
			environment.put(JMXConnectorServer.AUTHENTICATOR, authenticator);
		}
		// The URL has no port, so the connector chooses one, and getAddress later yields the full
		// address to pass to Query.
		JMXConnectorServer agent = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi://127.0.0.1"), environment, server);
		agent.start();
		return agent;
	}

	// Runs Query as a user does, in its own JVM, and returns stdout and stderr together.
	String run(String... args) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), Query.class.getName());
		builder.command().addAll(Arrays.asList(args));
		Process process = builder.redirectErrorStream(true).start();
		// The "\A" delimiter makes next() return the whole stream as one token. Reading before
		// waitFor keeps the child from blocking on a full output pipe.
		String output = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		code = process.waitFor();
		return output;
	}

	static String silentUri() throws Exception {
		// Port 0 lets the OS pick a free port. Closing the socket leaves that port with nothing
		// listening, so a connection to it fails.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		socket.close();
		return "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + socket.getLocalPort() + "/jmxrmi";
	}

	@Test
	public void dumpsEveryBeanAsPerlHash() throws Exception {
		JMXConnectorServer agent = startAgent(null);
		try {
			String out = run("--uri", agent.getAddress().toString());
			assertEquals(out, 0, code);
			assertTrue(out.startsWith("{\n"));
			assertTrue(out.endsWith("\n}\n"));
			// Expected text follows Perl single-quoted strings: quotes and backslashes are escaped
			// with a backslash, null prints as undef, and arrays print in Arrays.toString form.
			assertTrue(out.contains("\t'test:name=it\\'s' => {\n"));
			assertTrue(out.contains("\t\t'Name' => 'O\\'Brien',\n"));
			assertTrue(out.contains("\t\t'Missing' => undef,\n"));
			assertTrue(out.contains("\t\t'Dir' => 'C:\\\\Temp\\\\',\n"));
			assertTrue(out.contains("\t\t'Args' => '[a, b]',\n"));
			assertTrue(out.contains("\t},\n\n"));
		} finally {
			agent.stop();
		}
	}

	@Test
	public void passesUserAndPasswordAsCredentials() throws Exception {
		JMXConnectorServer agent = startAgent(credentials -> {
			// The credentials arrive as a String array of user then password. Any other value is
			// rejected with the message the test looks for below.
			if (!Arrays.equals((String[])credentials, new String[] { "admin", "secret" })) {
				throw new SecurityException("Bad login");
			}
			return null;
		});
		try {
			String uri = agent.getAddress().toString();
			String out = run("-u", uri, "--username", "admin", "-P", "secret");
			assertEquals(out, 0, code);
			assertTrue(out.contains("'Name' => 'O\\'Brien'"));
			out = run("-u", uri, "-U", "admin", "--pass", "wrong");
			assertNotEquals(0, code);
			assertTrue(out.contains("SecurityException: Bad login"));
		} finally {
			agent.stop();
		}
	}

	@Test
	public void optionErrorsExitTenBeforeConnecting() throws Exception {
		assertTrue(run("--uri").contains("Missing argument for option 'u'\n"));
		assertEquals(10, code);
		// Connecting to the silent port would exit 2.
		assertTrue(run("-u", silentUri(), "-x").contains("The option 'x' is not valid\n"));
		assertEquals(10, code);
	}

	@Test
	public void connectionFailuresExitWithTheirCodes() throws Exception {
		// A URI without the service:jmx prefix fails parsing before any connection and exits 1.
		// The silent port fails while connecting and exits 2.
		assertTrue(run("-u", "rmi://127.0.0.1/jmxrmi").contains("java.net.MalformedURLException"));
		assertEquals(1, code);
		assertTrue(run("-u", silentUri()).contains("java.io.IOException"));
		assertEquals(2, code);
	}
}
