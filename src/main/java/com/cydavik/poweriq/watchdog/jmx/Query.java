/*
 * Connects to a JMX server at the URI given by -u/--uri, optionally passing a user name and
 * password, and prints every registered MBean with all its readable attributes to standard output
 * as a Perl-style nested hash literal. Option errors exit with status 10; each caught exception
 * kind exits with its own status from 1 to 5; success exits with 0.
 */
package com.cydavik.poweriq.watchdog.jmx;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class Query {
	public static void main(String[] args) {
		LongOpt[] longOpts = {
			new LongOpt("uri", LongOpt.REQUIRED_ARGUMENT, null, 'u'),
			new LongOpt("user", LongOpt.REQUIRED_ARGUMENT, null, 'U'),
			new LongOpt("username", LongOpt.REQUIRED_ARGUMENT, null, 'U'),
			new LongOpt("pass", LongOpt.REQUIRED_ARGUMENT, null, 'P'),
			new LongOpt("password", LongOpt.REQUIRED_ARGUMENT, null, 'P')
		};
		// The leading colon in the option string makes getopt return ':' for a missing argument
		// rather than '?', so the two error cases below can be told apart; long aliases map onto
		// the same short letters.
		Getopt g = new Getopt("jmx-query", args, ":u:U:P:", longOpts);
		int c, errorCount = 0;
		
		String uri  = null;
		String user = null;
		String pass = null;
		
		while ((c = g.getopt()) != -1) {
			switch(c) {
				case 'u':
					uri = g.getOptarg();
					break;
					
				case 'U':
					user = g.getOptarg();
					break;
					
				case 'P':
					pass = g.getOptarg();
					break;
					
				case ':':
					System.err.println("Missing argument for option '" + (char)g.getOptopt() + "'");
					errorCount++;
					break;
					
				case '?':
					System.err.println("The option '" + (char)g.getOptopt() + "' is not valid");
					errorCount++;
					break;
			}
		}
		
		// Only the URI is required; user and pass stay null when their options are not given.
		if (uri == null) {
			System.err.println("Missing option 'u'");
			errorCount++;
		}
		
		if (errorCount != 0) {
			System.exit(10);
		}
		
		
		try {
			// Both values go into the environment even when null, as a two-element array under the
			// standard credentials key.
			String[] credentials = new String[] { user, pass };		
			Map<String, Object> environment = new HashMap<String, Object>();
			environment.put(JMXConnector.CREDENTIALS, credentials);
			JMXConnector cntor = JMXConnectorFactory.connect(new JMXServiceURL(uri), environment);
			MBeanServerConnection jmxConn = cntor.getMBeanServerConnection();
			
			// A null name pattern and a null query match every MBean the server has registered.
			Set<ObjectName> beans = jmxConn.queryNames(null, null);
		
			if (beans != null) {
				System.out.println("{");
				for (ObjectName bean: beans) {
					// Output is a Perl-style hash literal, so backslashes and single quotes in names
					// and values are backslash-escaped.
					System.out.println("\t'" + bean.toString().replace("\\", "\\\\").replace("'", "\\'") + "' => {");
					MBeanInfo info = jmxConn.getMBeanInfo(bean);
					MBeanAttributeInfo[] attributesInfo = info.getAttributes();
					List<String> attributeNames = new ArrayList<String>(attributesInfo.length);
					for (MBeanAttributeInfo attributeInfo: attributesInfo) {
						attributeNames.add(attributeInfo.getName());
					}
					// The standard JMX behaviour is that attributes which cannot be read are left
					// out of the returned list rather than failing the call, so a bean may show
					// fewer entries than its info lists.
					AttributeList attributes = jmxConn.getAttributes(bean, attributeNames.toArray(new String[] {}));
					
					for (Attribute attr: attributes.asList()) {
						System.out.print("\t\t'" + attr.getName().replace("\\", "\\\\").replace("'", "\\'") + "' => ");
						if (null != attr.getValue()) {
							// deepToString prints an array value's contents; the brackets of its
							// one-element wrapper are cut off.
							String value = Arrays.deepToString(new Object[] { attr.getValue() });
							// For an int[] {1, 2} value the wrapper prints "[[1, 2]]", which is
							// cut to "[1, 2]"; a scalar 5 gives "[5]", which is cut to "5".
							System.out.println("'" + value.substring(1, value.length() - 1).replace("\\", "\\\\").replace("'", "\\'") + "',");
						} else {
							// A null attribute value is written as Perl undef rather than a quoted
							// string.
							System.out.println("undef,");
						}
							
					}
					System.out.println("\t},");
					System.out.println("");
				}
				System.out.println("}");
			}
			// The connector is closed only after the closing brace of the whole hash has been
			// printed.
			cntor.close();
		} catch (MalformedURLException e) {
			e.printStackTrace(System.err);
			System.exit(1);
		} catch (IOException e) {
			e.printStackTrace(System.err);
			System.exit(2);
		} catch (InstanceNotFoundException e) {
			e.printStackTrace(System.err);
			System.exit(3);
		} catch (IntrospectionException e) {
			e.printStackTrace(System.err);
			System.exit(4);
		} catch (ReflectionException e) {
			e.printStackTrace(System.err);
			System.exit(5);
		}
		
		System.exit(0);
	}
}
