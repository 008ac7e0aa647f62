/*
 * Exercises MultiIsoReader and CardReader against readers whose PIN, firmware version, keyboard
 * interface and card presence are set through multiiso.standin system properties. It covers
 * authentication, key loading, writing and reading back a HID configuration, the transmission
 * protocols, the escape channel, and the absence of a card.
 */
package com.zaldalio.multiiso.hid.pcsc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaldalio.helpers.Conversion;
import com.zaldalio.multiiso.hid.cfg.TagHidCfg;
import com.zaldalio.multiiso.hid.cfg.TagHidCfgFactory;
import com.zaldalio.multiiso.hid.cfg.TagHidCfgParametersDesfire;

import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;

import org.junit.After;
import org.junit.Test;

// Runs against the stand-in readers of stubs/, selected by the flags in surefire's argLine
public class MultiIsoReaderTest {

	/**
	 * System properties are global to the JVM, so every one a test may set is cleared to keep it
	 * from reaching the next test.
	 */
	@After
	public void resetStandIn() {
		for (String szSetting : new String[]{"pin", "firmware", "keyboard", "card"})
			System.clearProperty("multiiso.standin." + szSetting);
	}

	@Test
	public void authenticationTakesOnlyTheReadersPin() throws CardException {
		// With the PIN property set, a wrong PIN makes authenticateReader throw with the reader's
		// status 6300 instead of returning false; the matching PIN returns true.
		System.setProperty("multiiso.standin.pin", "1122334455667788");
		try {
			MultiIsoReader.authenticateReader("0000000000000000", 0);
			fail("a wrong PIN was taken");
		} catch (CardException ex) {
			assertEquals("Error in reader authentication! Error: 6300", ex.getMessage());
		}
		assertTrue(MultiIsoReader.authenticateReader("1122334455667788", 0));
	}

	@Test
	public void keysLoad() throws CardException {
		byte[] abyKey = Conversion.hexStrToByteArr("0102030405060708");
		// Each loader must report success for reader index 0, with the same 8-byte key passed in
		// every key argument.
		assertTrue(MultiIsoReader.loadMifareKeys((byte) 1, (byte) 0x60, abyKey, 0));
		assertTrue(MultiIsoReader.loadDesfireKeys((byte) 0, Conversion.hexStrToByteArr("A1B1C1"), (byte) 0, abyKey, abyKey, abyKey, 0));
		assertTrue(MultiIsoReader.loadUlcKeys(abyKey, abyKey, 0));
	}

	@Test
	public void hidConfigWrittenIsReadBack() throws Exception {
		TagHidCfgParametersDesfire oParams = new TagHidCfgParametersDesfire();
		oParams.setAid(0x112233);
		oParams.setFileNo((byte) 2);
		oParams.setOffset(0);
		oParams.setNumberOfBytes(32);
		TagHidCfg oCfg = new TagHidCfg(TagHidCfg.HidMode.HID_MODE_MEM, oParams);
		// byDelimiter_LF is a public field and is set directly, without a setter.
		oCfg.byDelimiter_LF = 0x0D;

		// The command is sent raw, with no authentication first, and only the status 9000 counts
		// as written.
		assertEquals("9000", CardReader.sendApduCommand(oCfg.getCommand(), 0));
		String szRead = MultiIsoReader.getHidConfig(0);
		// getHidConfig returns the command minus its first 12 hex characters (the 6 bytes up to
		// and including 0x19), so the factory can rebuild the full command from it.
		assertEquals(oCfg.getCommandStr().substring(12), szRead);
		assertEquals(oCfg.getCommandStr(), TagHidCfgFactory.getConfigFromHexString(szRead).getCommandStr());
	}

	@Test
	public void firmwareVersionAndKeyboardInterface() throws CardException {
		System.setProperty("multiiso.standin.firmware", "2.05");
		// The firmware property "2.05" comes back as 205, that is major times 100 plus minor.
		assertEquals(205, MultiIsoReader.getFirmwareVersion(0));
		assertTrue(MultiIsoReader.hasKeyboardInterface(0));
		System.setProperty("multiiso.standin.keyboard", "false");
		assertFalse(MultiIsoReader.hasKeyboardInterface(0));
	}

	@Test
	public void protocolsAndEscapeChannel() throws CardException {
		// The 6-byte command ending in 0x1A reads the configuration. The answer must be the same
		// over protocol T0, over the direct protocol and over the escape channel, which returns
		// bytes instead of hex.
		byte[] abyRead = Conversion.hexStrToByteArr("FF000000011A");
		String szCfg = MultiIsoReader.getHidConfig(0);
		assertTrue(CardReader.isCardOnReader(0));
		assertEquals(szCfg + "9000", CardReader.sendApduCommand(abyRead, 0, CardReader.CrProtocol.CR_PROTOCOL_T0));
		assertEquals(szCfg + "9000", CardReader.sendApduCommand(abyRead, 0, CardReader.CrProtocol.CR_PROTOCOL_DIRECT));
		assertArrayEquals(Conversion.hexStrToByteArr(szCfg + "9000"), CardReader.sendEscapeCommand(abyRead, 0));
		// With 0xAB in place of 0x1A, the reader answers only with the status 6D00 and no data.
		assertEquals("6D00", CardReader.sendApduCommand(Conversion.hexStrToByteArr("FF00000001AB"), 0));
	}

	@Test
	public void missingCardGivesCardNotPresent() throws CardException {
		// Without a card, isCardOnReader is false and getHidConfig fails with
		// CardNotPresentException and its fixed message.
		System.setProperty("multiiso.standin.card", "false");
		assertFalse(CardReader.isCardOnReader(0));
		try {
			MultiIsoReader.getHidConfig(0);
			fail("a command went to a reader without a card");
		} catch (CardNotPresentException ex) {
			assertEquals("Could not find card on reader!", ex.getMessage());
		}
	}
}
