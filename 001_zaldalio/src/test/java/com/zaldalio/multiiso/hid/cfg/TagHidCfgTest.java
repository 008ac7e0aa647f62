/*
 * Checks how TagHidCfg turns its settings into a reader command and back. Commands are built from
 * configurations, then rebuilt from the reader's hex answer through TagHidCfgFactory and compared.
 * The per-tag parameter classes are probed at the edges of their ranges, and file loading is tried
 * on an object of another class. Invalid settings must show up both in isValid or getError and as
 * an exception from getCommand.
 */
package com.zaldalio.multiiso.hid.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TagHidCfgTest {

	/**
	 * Gives each test a fresh folder that JUnit deletes afterwards; it holds the file of the
	 * deserialize test.
	 */
	@Rule
	public TemporaryFolder oTmp = new TemporaryFolder();

	/**
	 * Sets up memory reading of 16 bytes from offset 0 of the given Ultralight page. The page is
	 * only cast to a byte, so 0x20 stays 0x20 and is left to validation.
	 */
	private static TagHidCfg ultralightCfg(int nPage) {
		TagHidCfgParametersMifare oParams = new TagHidCfgParametersMifare(TagHidCfgParametersMifare.MifareType.MIFAREUL);
		oParams.setBlockNumber((byte) nPage);
		oParams.setOffset((byte) 0);
		oParams.setNumberOfBytes(16);
		return new TagHidCfg(TagHidCfg.HidMode.HID_MODE_MEM, oParams);
	}

	@Test
	public void memoryReadingCommandComesBackFromTheReadersAnswer() throws Exception {
		TagHidCfg oCfg = ultralightCfg(4);
		oCfg.enableAsciiMode(false);
		oCfg.setDelimiter((byte) 0x0D);

		// The command is 72 hex characters, 36 bytes: a 5-byte header whose last byte 0x1F counts
		// the 31 bytes after it, then 0x19 and the 30 bytes that the reader reports back.
		String szCmd = oCfg.getCommandStr();
		assertEquals("FF0000001F19" + "0100" + "04FF001000" + "FFFFFFFFFFFFFFFFFFFFFFFF"
			+ "FE" + "0D" + "FF" + "0AFF00" + "0000000000", szCmd);

		// the reader answers with the 30 bytes that follow the 0x19 byte
		TagHidCfg oRead = TagHidCfgFactory.getConfigFromHexString(szCmd.substring(12, 72));
		// substring(12, 72) skips the 6 bytes up to and including 0x19 and keeps the 30 answer
		// bytes. Every setting must survive the trip, including reverse UID, which is never set
		// here yet is asserted true.
		assertEquals(TagHidCfg.HidMode.HID_MODE_MEM, oRead.getHidMode());
		TagHidCfgParametersMifare oParams = (TagHidCfgParametersMifare) oRead.getMemoryReadingParameters();
		assertEquals(TagHidCfgParametersMifare.MifareType.MIFAREUL, oParams.getMifareType());
		assertEquals(4, oParams.getBlockNumber());
		assertEquals(0, oParams.getOffset());
		assertEquals(16, oParams.getNumberOfBytes());
		assertFalse(oRead.isAsciiModeEnabled());
		assertTrue(oRead.isReverseUIDEnabled());
		assertEquals(0x0D, oRead.getDelimiter());
		// A 30-byte answer gives 6 + 30 = 36 as the stored size, which lets the rebuilt command
		// match the original character for character.
		assertEquals(36, oRead.byCfgSize);
		assertEquals(szCmd, oRead.getCommandStr());
	}

	@Test
	public void invalidMemoryReadingIsRefusedWithItsError() {
		TagHidCfg oCfg = ultralightCfg(0x20);
		// Page 0x20 lies outside 0 to 15, so the configuration is invalid and getCommand must
		// throw with the page range in its message.
		assertFalse(oCfg.isValid());
		try {
			oCfg.getCommand();
			fail("an invalid configuration gave a command");
		} catch (Exception ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains(
				"Invalid page number! For this tag, it should be a value between 0 (0x00) and 15 (0x0F)"));
		}
	}

	@Test
	public void shortAnswerWithoutLfSettingsGivesTheShortCommand() throws Exception {
		// 22 bytes: UID mode, no card parameters, options, delimiter, character delay
		TagHidCfg oCfg = TagHidCfgFactory.getConfigFromHexString("00" + "FF".repeat(18) + "060D10");
		// The answer is 1 + 18 + 3 = 22 bytes. The command adds the 5-byte header and 0x19, giving
		// 28 bytes, with 0x17 = 23 as the count after the header.
		assertEquals(TagHidCfg.HidMode.HID_MODE_UID, oCfg.getHidMode());
		assertTrue(oCfg.isReverseUIDEnabled());
		assertTrue(oCfg.isDelimiterEnabled());
		assertEquals(28, oCfg.byCfgSize);
		assertEquals("FF000000171900" + "FF".repeat(18) + "060D10", oCfg.getCommandStr());
	}

	@Test
	public void factoryRefusesMalformedAnswers() {
		// Each answer must throw IllegalArgumentException. The first is only 2 bytes, the second
		// holds non-hex characters, and the third has 22 bytes but starts with 01 rather than the
		// 00 of the accepted short answer.
		String[] aszBad = {"00FF", "ZZ" + "FF".repeat(21), "0109" + "FF".repeat(20)};
		for (String szBad : aszBad) {
			try {
				TagHidCfgFactory.getConfigFromHexString(szBad);
				fail("accepted " + szBad);
			} catch (IllegalArgumentException ex) {
				// expected
			}
		}
	}

	@Test
	public void parameterLimitsOfEachTagType() {
		TagHidCfgParametersDesfire oDesfire = new TagHidCfgParametersDesfire();
		oDesfire.setNumberOfBytes(0);
		// Zero is below the DESFire range of 1 to 1024, while 1024 itself is accepted.
		assertTrue(oDesfire.getError().contains("between 1 (0x01) and 1024 (0x400)"));
		oDesfire.setNumberOfBytes(1024);
		assertTrue(oDesfire.isValid());

		TagHidCfgParametersMifare oClassic = new TagHidCfgParametersMifare(TagHidCfgParametersMifare.MifareType.MIFARE1K);
		oClassic.setBlockNumber((byte) 0x3F);
		oClassic.setOffset((byte) 0x10);
		oClassic.setNumberOfBytes(768);
		// Block 0x3F and 768 bytes pass for MIFARE Classic 1K, so the error holds only the offset
		// line; each error line begins with a newline.
		assertEquals("\nInvalid offset! For this tag, it should be a value between 0 (0x00) and 15 (0x0F)", oClassic.getError());

		TagHidCfgParametersTopaz oTopaz = new TagHidCfgParametersTopaz();
		oTopaz.setBlockNumber((byte) 0x0E);
		oTopaz.setOffset((byte) 7);
		oTopaz.setNumberOfBytes((byte) 0x81);
		// Only the refusal is checked for the Topaz and ISO 15693 settings, not which field caused
		// it.
		assertFalse(oTopaz.isValid());

		TagHidCfgParametersIso15693 oIso = new TagHidCfgParametersIso15693();
		oIso.setBlockNumber((byte) 0);
		oIso.setOffset((byte) 3);
		oIso.setNumberOfBytes((byte) 0);
		assertTrue(oIso.getError().contains("Invalid number of bytes!"));
	}

	@Test
	public void deserializeRefusesForeignClasses() throws Exception {
		// An ArrayList is written with Java serialization, so the file is well formed but holds
		// the wrong class. deserialize must refuse it with an IOException rather than return it.
		File oFile = oTmp.newFile();
		try (ObjectOutputStream oOut = new ObjectOutputStream(new FileOutputStream(oFile))) {
			oOut.writeObject(new ArrayList<String>());
		}
		try {
			TagHidCfg.deserialize(oFile.getPath());
			fail("a foreign class was read as a configuration");
		} catch (IOException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("Unexpected class in configuration file"));
		}
	}
}
