/*
 * Round-trip test of the XSI client against a local test server, using a token issued in setUp for
 * one user. The call forwarding always service is first read as inactive. The XML built for an
 * active forwarding setting is then put to the service and must read back unchanged.
 */
package com.belrito.android.xsilibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrito.android.xsilibrary.core.ForwardingSetting;
import com.belrito.android.xsilibrary.xml.XsiXmlBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class XsiClientTest {

	private static final String ANNA = "anna.rossi@belrito.com";
	private StandInServer server;
	private String token;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0);
		token = server.issueToken(ANNA, 60);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void serviceSavedIsReadBack() throws Exception {
		String path = "services/CallForwardingAlways";
		assertTrue(XsiClient.getService(server.getUrl(), ANNA, token, path).contains("<active>false</active>"));

		ForwardingSetting setting = new ForwardingSetting();
		setting.setActive(true);
		setting.setPhoneNumber("0612345");
		// XsiXmlBuilderTest shows that type 201 renders the call forwarding always body, the same
		// service named by the path.
		String xml = new XsiXmlBuilder().callForwardingXml(201, setting);
		XsiClient.putService(server.getUrl(), ANNA, token, path, xml);
		assertEquals(xml, XsiClient.getService(server.getUrl(), ANNA, token, path));
	}
}
