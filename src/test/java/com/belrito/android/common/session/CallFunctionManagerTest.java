/*
 * Tests which call functions the singleton call-function manager places in its maps for the
 * current call. setUp gives the shared call controller a fixed configuration with an audio call
 * going on. Each test changes one condition, runs the primary, secondary and quaternary updates in
 * that order, and compares the resulting sorted maps with expected flat key and value pairs.
 * Comparing tests against plainCall shows which entry a condition adds, drops or moves between a
 * map and its overflow.
 */
package com.belrito.android.common.session;

import static org.junit.Assert.assertEquals;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallFunctionManagerTest {

	/**
	 * The controller is a singleton shared by every test, so setUp sets every flag a test changes
	 * back to its base value.
	 */
	private final CallController controller = CallController.getInstance();
	private Call call;

	/** The configuration a UC and UVS user gets at login, with an audio call to 2000 going on. */
	@Before
	public void setUp() {
		controller.getUCConfiguration().setUcEnabled(true);
		controller.getUCConfiguration().setUvsEnabled(true);
		controller.getSipCallManager().setTransferSupported(true);
		controller.getSipCallManager().setPrivacyEnabled(false);
		controller.setVideoEnabled(true);
		controller.setUvsAudioEnabled(false);
		controller.setUvsVideoEnabled(true);
		controller.setTabletSpecific(false);
		controller.setFunctionChat(true);
		// The room number is 1000 and the call goes to 2000, so this is not a call to the user's
		// own room. callToOwnRoomNeedsUvsVideoForVideo builds a call to 1000 instead.
		controller.getMyRoomInfoData().setRoomNumber("1000");
		call = new Call("2000", "Anna", true);
		controller.setCurrentCall(call);
	}

	/**
	 * Builds a TreeMap from alternating key and value arguments, so map(1, 0, 2, 1) gives {1=0,
	 * 2=1}. It needs an even count, and no arguments give an empty map. TreeMap equality lets the
	 * asserts compare entries whatever order they were built in.
	 */
	private static TreeMap<Integer, Integer> map(int... keysAndCodes) {
		TreeMap<Integer, Integer> map = new TreeMap<Integer, Integer>();
		for (int i = 0; i < keysAndCodes.length; i += 2) {
			map.put(keysAndCodes[i], keysAndCodes[i + 1]);
		}
		return map;
	}

	/**
	 * Runs the three updates in a fixed order on the singleton and returns it. The tertiary maps
	 * are not updated here.
	 */
	private static CallFunctionManager update(Call call, boolean secondCall) {
		CallFunctionManager manager = CallFunctionManager.getInstance();
		manager.updatePrimaryFunctions(call, secondCall);
		manager.updateSecondaryFunctions(call, secondCall);
		manager.updateQuaternaryFunctions(call, secondCall);
		return manager;
	}

	@Test
	public void plainCall() {
		CallFunctionManager manager = update(call, false);
		assertEquals(map(1, 0, 2, 1, 3, 2, 6, 4, 7, 3, 9, 5), manager.getPrimaryFunctions());
		assertEquals(map(10, 7, 12, 9, 13, 10), manager.getPrimaryOverflowFunctions());
		assertEquals(map(0, 18, 1, 1, 2, 0, 3, 2, 4, 13), manager.getSecondaryFunctions());
		assertEquals(map(5, 6, 6, 4, 7, 12, 8, 5, 9, 7, 10, 8, 11, 9, 12, 10, 13, 11),
				manager.getSecondaryOverflowFunctions());
		assertEquals(map(0, 1, 1, 0, 2, 2, 3, 3), manager.getQuaternaryFunctions());
		assertEquals(map(5, 4, 7, 5, 8, 9, 9, 10, 12, 7), manager.getQuaternaryOverflowFunctions());
	}

	@Test
	public void conferenceCall() {
		call.setConference(true);
		CallFunctionManager manager = update(call, false);
		assertEquals(map(1, 0, 2, 1, 3, 2, 6, 4, 7, 3, 9, 5), manager.getPrimaryFunctions());
		// A conference keeps the same primary map. In the overflow, keys 12 and 13 give way to key
		// 11 with code 8.
		assertEquals(map(10, 7, 11, 8), manager.getPrimaryOverflowFunctions());
		assertEquals(map(0, 1, 1, 0, 2, 2, 3, 3), manager.getQuaternaryFunctions());
		assertEquals(map(5, 4, 7, 5, 10, 11, 11, 8), manager.getQuaternaryOverflowFunctions());
	}

	@Test
	public void videoCall() {
		call.setVideo(true);
		CallFunctionManager manager = update(call, false);
		// With video, key 7 with code 3 leaves the primary map and key 10 with code 7 moves in
		// from the overflow. That leaves 12 and 13 in the overflow.
		assertEquals(map(1, 0, 2, 1, 3, 2, 6, 4, 9, 5, 10, 7), manager.getPrimaryFunctions());
		assertEquals(map(12, 9, 13, 10), manager.getPrimaryOverflowFunctions());
		assertEquals(map(0, 18, 1, 1, 2, 0, 3, 2, 4, 13), manager.getSecondaryFunctions());
		assertEquals(map(6, 4, 7, 12, 8, 5, 9, 7, 11, 9, 12, 10), manager.getSecondaryOverflowFunctions());
		// With video, quaternary key 3 with code 3 is replaced by key 4 with code 12.
		assertEquals(map(0, 1, 1, 0, 2, 2, 4, 12), manager.getQuaternaryFunctions());

		// without chat, and on an audio-only UVS setup
		controller.setFunctionChat(false);
		controller.setUvsAudioEnabled(true);
		controller.setUvsVideoEnabled(false);
		manager = update(call, false);
		// With both changes, the secondary map loses key 0 with code 18 and its overflow loses key
		// 12 with code 10.
		assertEquals(map(1, 1, 2, 0, 3, 2, 4, 13), manager.getSecondaryFunctions());
		assertEquals(map(6, 4, 7, 12, 8, 5, 9, 7, 11, 9), manager.getSecondaryOverflowFunctions());
	}

	@Test
	public void videoConferenceCallKeepsRecall() {
		call.setVideo(true);
		call.setConference(true);
		CallFunctionManager manager = update(call, false);
		assertEquals(map(0, 18, 1, 1, 2, 0, 3, 2, 4, 13), manager.getSecondaryFunctions());
		// Against plain video, the secondary overflow trades keys 11 and 12 for key 10 with code 8
		// and key 13 with code 11.
		assertEquals(map(6, 4, 7, 12, 8, 5, 10, 8, 13, 11), manager.getSecondaryOverflowFunctions());
		assertEquals(map(0, 1, 1, 0, 2, 2, 4, 12), manager.getQuaternaryFunctions());
	}

	@Test
	public void secondCallOffersBlindTransferOnly() {
		CallFunctionManager manager = update(call, true);
		// With a second call, key 5 with code 6 joins the primary map and key 9 with code 5 is
		// gone. The overflow keeps 10 and 12 but not 13.
		assertEquals(map(1, 0, 2, 1, 3, 2, 5, 6, 6, 4, 7, 3), manager.getPrimaryFunctions());
		assertEquals(map(10, 7, 12, 9), manager.getPrimaryOverflowFunctions());
		assertEquals(map(0, 1, 1, 0, 2, 2, 3, 3), manager.getQuaternaryFunctions());
		assertEquals(map(5, 4, 6, 6, 8, 9, 12, 7), manager.getQuaternaryOverflowFunctions());
	}

	@Test
	public void facCallHidesTransfers() {
		call.setFAC(true);
		CallFunctionManager manager = update(call, true);
		// A FAC call with a second call keeps key 12 with code 9 in the primary map, and its
		// overflow is empty.
		assertEquals(map(1, 0, 2, 1, 3, 2, 6, 4, 7, 3, 12, 9), manager.getPrimaryFunctions());
		assertEquals(map(), manager.getPrimaryOverflowFunctions());
	}

	@Test
	public void transferTalkFirstCallHidesAttendedTransferAndBwmConference() {
		call.setTransferTalkFirst(true);
		CallFunctionManager manager = update(call, false);
		// When transfer talk first is set, key 9 leaves the primary map and key 10 with code 7
		// takes the last place, leaving only key 12 in the overflow.
		assertEquals(map(1, 0, 2, 1, 3, 2, 6, 4, 7, 3, 10, 7), manager.getPrimaryFunctions());
		assertEquals(map(12, 9), manager.getPrimaryOverflowFunctions());
		assertEquals(map(5, 4, 8, 9, 12, 7), manager.getQuaternaryOverflowFunctions());
	}

	@Test
	public void ucAndUvsOff() {
		controller.getUCConfiguration().setUcEnabled(false);
		controller.getUCConfiguration().setUvsEnabled(false);
		CallFunctionManager manager = update(call, false);
		assertEquals(map(1, 0, 2, 1, 3, 2, 6, 4, 7, 3, 9, 5), manager.getPrimaryFunctions());
		// With UC and UVS both off, the primary map is unchanged but its overflow is empty. The
		// quaternary overflow keeps only keys 5 and 7.
		assertEquals(map(), manager.getPrimaryOverflowFunctions());
		assertEquals(map(5, 4, 7, 5), manager.getQuaternaryOverflowFunctions());
	}

	@Test
	public void privacyHidesDoNotDisturbAndNoVideoWithoutIt() {
		controller.getSipCallManager().setPrivacyEnabled(true);
		controller.getSipCallManager().setTransferSupported(false);
		controller.setVideoEnabled(false);
		CallFunctionManager manager = update(call, false);
		// Turning off privacy-free, transfer and video gives a primary map ending in key 13 with
		// code 10 and an empty overflow.
		assertEquals(map(1, 0, 2, 1, 3, 2, 6, 4, 9, 5, 13, 10), manager.getPrimaryFunctions());
		assertEquals(map(), manager.getPrimaryOverflowFunctions());
	}

	@Test
	public void callToOwnRoomNeedsUvsVideoForVideo() {
		call = new Call("1000", "My room", true);
		controller.setCurrentCall(call);
		controller.setUvsVideoEnabled(false);
		CallFunctionManager manager = update(call, false);
		// A call to the user's own room, with UVS video off, has quaternary key 5 with code 4
		// where a plain call has key 3 with code 3.
		assertEquals(map(0, 1, 1, 0, 2, 2, 5, 4), manager.getQuaternaryFunctions());
	}

	@Test
	public void newFunctionCodesReplaceTheDefaults() {
		CallFunctionManager manager = CallFunctionManager.getInstance();
		try {
			// The codes are set on the singleton. The finally block passes null back even when an
			// assert fails, so the replaced codes do not stay set for other tests.
			manager.setFunctionCodes(map(0, 1, 1, 6));
			assertEquals(map(0, 1, 1, 6), manager.getEnabledFunctions());
			assertEquals(map(1, 1, 5, 6), manager.getAvailableFunctions());
			assertEquals(map(0, 1, 6, 6), manager.getTertiaryFunctions());
		} finally {
			manager.setFunctionCodes(null);
		}
	}

	@Test
	public void noCallKeepsPreviousMaps() {
		CallFunctionManager manager = update(call, false);
		TreeMap<Integer, Integer> primary = manager.getPrimaryFunctions();
		// A null call must leave the primary map equal to the one from the last real update.
		update(null, false);
		assertEquals(primary, manager.getPrimaryFunctions());
	}
}
