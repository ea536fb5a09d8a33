/*
 * Checks the XML bodies the builder makes for each settings call. It parses them with a
 * namespace-aware DOM parser and compares the root's local name and a flat string of its child
 * elements. parse() requires every root to sit in the one schema namespace. children() writes each
 * child as name=text, or as name=nil when the element carries xsi:nil="true". That lets a test
 * tell a missing element, empty text and nil apart. Most tests vary one input, such as an empty
 * number or the boolean flag, and show which element drops out or turns nil.
 */
package com.belrito.android.xsilibrary.xml;

import static org.junit.Assert.assertEquals;

import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.AnywhereSettings;
import com.belrito.android.xsilibrary.core.ForwardingSetting;
import com.belrito.android.xsilibrary.core.MobilitySettings;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class XsiXmlBuilderTest {

	private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
	private final XsiXmlBuilder builder = new XsiXmlBuilder();

	private static Element parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is what makes getLocalName, getNamespaceURI and getAttributeNS
		// return values, so the nil check and the root name checks depend on it.
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		assertEquals("http://schema.belrito.com/xsi", root.getNamespaceURI());
		return root;
	}

	/** The root's child element names and texts in order, nil elements as "name=nil". */
	private static String children(Element root) {
		StringBuilder sb = new StringBuilder();
		NodeList nodes = root.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			// Only element children count, so whitespace text between them is skipped.
			if (nodes.item(i) instanceof Element) {
				Element e = (Element) nodes.item(i);
				// A space goes before every entry but the first. The child's whole text content is
				// taken, so grandchildren's texts would run together.
				sb.append(sb.length() > 0 ? " " : "").append(e.getLocalName()).append('=')
						.append("true".equals(e.getAttributeNS(XSI_NS, "nil")) ? "nil" : e.getTextContent());
			}
		}
		return sb.toString();
	}

	/**
	 * Every setting gets four rings and ring splash, so each test shows which of them its type
	 * keeps.
	 */
	private static ForwardingSetting forwarding(boolean active, String number) {
		ForwardingSetting setting = new ForwardingSetting();
		setting.setActive(active);
		setting.setPhoneNumber(number);
		setting.setNumberOfRings(4);
		setting.setRingSplash(true);
		return setting;
	}

	@Test
	public void mobilityIdentityFlags() throws Exception {
		Element root = parse(builder.mobilityCallingLineIdXml(true));
		assertEquals("BroadWorksMobilityMobileIdentity", root.getLocalName());
		assertEquals("useMobilityCallingLineID=true", children(root));
		root = parse(builder.enableAlertingXml(false));
		assertEquals("BroadWorksMobilityMobileIdentity", root.getLocalName());
		assertEquals("enableAlerting=false", children(root));
	}

	@Test
	public void callForwardingAlwaysCarriesNumberAndRingSplash() throws Exception {
		Element root = parse(builder.callForwardingXml(201, forwarding(true, "+3912345")));
		assertEquals("CallForwardingAlways", root.getLocalName());
		// Type 201 sends ring splash but leaves out the ring count, even though one is set.
		assertEquals("active=true forwardToPhoneNumber=+3912345 ringSplash=true", children(root));
	}

	@Test
	public void callForwardingWithoutNumberIsInactiveAndNil() throws Exception {
		// A null setting, or an empty number even with active set, is sent as inactive with a nil
		// number, for 201, 202 and 203 alike. Given a number, 202 keeps the ring count and drops
		// ring splash.
		assertEquals("active=false forwardToPhoneNumber=nil",
				children(parse(builder.callForwardingXml(202, null))));
		assertEquals("active=false forwardToPhoneNumber=nil",
				children(parse(builder.callForwardingXml(203, forwarding(true, "")))));
		assertEquals("active=true forwardToPhoneNumber=555 numberOfRings=4",
				children(parse(builder.callForwardingXml(202, forwarding(true, "555")))));
		assertEquals("active=false forwardToPhoneNumber=nil",
				children(parse(builder.callForwardingXml(201, null))));
	}

	@Test
	public void callForwardingTypesWithoutForwardNumber() throws Exception {
		// Type 200 renders DoNotDisturb, which has no number element at all.
		Element root = parse(builder.callForwardingXml(200, forwarding(true, null)));
		assertEquals("DoNotDisturb", root.getLocalName());
		assertEquals("active=true ringSplash=true", children(root));
		// Type 205 renders RemoteOffice, whose number goes in remoteOfficeNumber. When that number
		// is null, active is forced false and the number becomes nil.
		root = parse(builder.callForwardingXml(205, forwarding(true, "777")));
		assertEquals("RemoteOffice", root.getLocalName());
		assertEquals("active=true remoteOfficeNumber=777", children(root));
		assertEquals("active=false remoteOfficeNumber=nil",
				children(parse(builder.callForwardingXml(205, forwarding(true, null)))));
	}

	@Test
	public void anywhere() throws Exception {
		AnywhereSettings settings = new AnywhereSettings();
		settings.setAlertAllLocationsForClickToDialCalls(true);
		Element root = parse(builder.anywhereXml(settings));
		assertEquals("BroadWorksAnywhere", root.getLocalName());
		assertEquals("alertAllLocationsForClickToDialCalls=true", children(root));
	}

	@Test
	public void anywhereLocationWithAndWithoutDescription() throws Exception {
		AnywhereLocation location = new AnywhereLocation();
		location.setPhoneNumber("3331234");
		location.setDescription("Home");
		location.setActive(true);
		location.setAnswerConfirmationRequired(true);
		// With false, the phone number and the description both appear, ahead of the flags.
		Element root = parse(builder.anywhereLocationXml(location, false));
		assertEquals("BroadWorksAnywhereLocation", root.getLocalName());
		assertEquals("phoneNumber=3331234 description=Home active=true broadworksCallControl=false "
				+ "useDiversionInhibitor=false answerConfirmationRequired=true", children(root));

		location.setDescription("");
		location.setPhoneNumber(null);
		// An empty description becomes nil, while a null number drops phoneNumber entirely. With
		// true, the nil description is left out as well.
		assertEquals("description=nil active=true broadworksCallControl=false useDiversionInhibitor=false "
				+ "answerConfirmationRequired=true", children(parse(builder.anywhereLocationXml(location, false))));
		assertEquals("active=true broadworksCallControl=false useDiversionInhibitor=false "
				+ "answerConfirmationRequired=true", children(parse(builder.anywhereLocationXml(location, true))));
	}

	@Test
	public void mobilityWithNumberAndDiscardFlag() throws Exception {
		MobilitySettings settings = new MobilitySettings();
		settings.setActive(true);
		settings.setMobilePhoneNumber("3470001");
		settings.setPhonesToRing("Mobile");
		settings.setBroadworksCallControl(true);
		Element root = parse(builder.mobilityXml(settings, false));
		assertEquals("BroadWorksMobility", root.getLocalName());
		// mobilePhoneNumber comes right after phonesToRing, and flags never set are sent as false.
		assertEquals("active=true phonesToRing=Mobile mobilePhoneNumber=3470001 alertClickToDialCalls=false "
				+ "alertGroupPagingCalls=false enableDiversionInhibitor=false requireAnswerConfirmation=false "
				+ "broadworksCallControl=true", children(root));
		// With true, the mobile number is left out even though it is set, and active stays true.
		assertEquals("active=true phonesToRing=Mobile alertClickToDialCalls=false alertGroupPagingCalls=false "
				+ "enableDiversionInhibitor=false requireAnswerConfirmation=false broadworksCallControl=true",
				children(parse(builder.mobilityXml(settings, true))));
	}

	@Test
	public void mobilityWithoutNumberIsInactiveWithNilNumber() throws Exception {
		MobilitySettings settings = new MobilitySettings();
		settings.setActive(true);
		settings.setPhonesToRing("Both");
		settings.setAlertClickToDialCalls(true);
		// With no mobile number, active is forced false, the number is sent as nil and
		// phonesToRing is left out although it was set.
		assertEquals("active=false mobilePhoneNumber=nil alertClickToDialCalls=true alertGroupPagingCalls=false "
				+ "enableDiversionInhibitor=false requireAnswerConfirmation=false broadworksCallControl=false",
				children(parse(builder.mobilityXml(settings, false))));
	}

	@Test
	public void meetMeConferenceAndSchedule() throws Exception {
		Element root = parse(builder.meetMeConferenceXml("Weekly", "2026-12-15T10:00:00Z"));
		assertEquals("MeetMeConferencingConference", root.getLocalName());
		// Apart from the title and schedule, the conference body carries fixed values: moderator
		// required true, attendee notification Play Tone, and the other flags false.
		assertEquals("conferenceTitle=Weekly restrictParticipants=false muteAllAttendeesOnEntry=false "
				+ "endConferenceOnModeratorExit=false moderatorRequired=true requireSecurityPin=false "
				+ "allowUniqueIdentifier=false attendeeNotification=Play Tone conferenceSchedule=2026-12-15T10:00:00Z",
				children(root));
		// The reservationless schedule is nested, so it is found by local name in any namespace.
		// Its end time comes out nil.
		Element schedule = (Element) parse(builder.conferenceScheduleXml("2026-12-16T09:00:00Z"))
				.getElementsByTagNameNS("*", "scheduleReservationless").item(0);
		assertEquals("startTime=2026-12-16T09:00:00Z endTime=nil", children(schedule));
	}

	@Test
	public void portalPassword() throws Exception {
		Element root = parse(builder.portalPasswordXml("old<1>", "new&2"));
		assertEquals("Portal", root.getLocalName());
		// The old and new passwords come back intact after parsing, which means the builder
		// escaped the characters that are special in XML.
		assertEquals("oldPassword=old<1> newPassword=new&2", children(root));
	}
}
