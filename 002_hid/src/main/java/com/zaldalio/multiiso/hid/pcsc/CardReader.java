/*
 * Static helpers that reach PC/SC smart card readers through javax.smartcardio. Each call lists
 * the default factory's terminals afresh and picks a reader by zero-based position, so an index
 * can point to a different reader if readers are plugged in or removed between calls.
 * sendApduCommand connects, sends one APDU on the basic channel, returns the whole response (data
 * plus status word) as hex, and then disconnects without resetting the card.
 */
package com.zaldalio.multiiso.hid.pcsc;

import com.zaldalio.helpers.Conversion;

import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

public class CardReader {

  public static enum CrProtocol {
    CR_PROTOCOL_T0, CR_PROTOCOL_T1
  }

  public static int getNumReaders() {
    TerminalFactory oTc = TerminalFactory.getDefault();
    CardTerminals oCt = oTc.terminals();
    try {
      List<CardTerminal> oTerminals = oCt.list();
      return oTerminals.size();
    } catch (CardException ex) {
      // A listing failure counts as zero readers, so getReaderName then rejects every index.
      return 0;
    }
  }

  public static String getReaderName(int nIndex) throws IndexOutOfBoundsException, CardException {
    if (nIndex < 0 || nIndex >= getNumReaders()) {
      throw new IndexOutOfBoundsException("No reader with this index found!");
    }
    String szResult;
    CardTerminal oTerminal = getCardTerminal(nIndex);
    szResult = oTerminal.getName();
    return szResult;
  }

  public static String sendApduCommand(byte[] byCommand, int nReaderIndex) throws CardException {
    // Callers that don't name a protocol get T=1.
    return sendApduCommand(byCommand, nReaderIndex, CrProtocol.CR_PROTOCOL_T1);
  }

  public static String sendApduCommand(byte[] abyCommand, int nReaderIndex, CrProtocol enProtocol) throws CardException {
    CardTerminal oTerminal = getCardTerminal(nReaderIndex);
    CommandAPDU oCommand = new CommandAPDU(abyCommand);
    // Checking presence before connect makes an empty reader raise CardNotPresentException instead
    // of a connect error.
    if (!oTerminal.isCardPresent()) {
      throw new CardNotPresentException("Could not find card on reader!");
    }
    Card oCard;
    if (enProtocol == CrProtocol.CR_PROTOCOL_T0) {
      oCard = oTerminal.connect("T=0");
    } else {
      oCard = oTerminal.connect("T=1");
    }
    String szResponse;
    try {
      CardChannel oCardChannel = oCard.getBasicChannel();
      ResponseAPDU oResponse = oCardChannel.transmit(oCommand);
      szResponse = Conversion.bytesToHex(oResponse.getBytes());
    } finally {
      oCard.disconnect(false);
    }
    return szResponse;
  }

  public static boolean isCardOnReader(int nReaderIndex) throws CardException {
    CardTerminal oTerminal = getCardTerminal(nReaderIndex);
    return oTerminal.isCardPresent();
  }

  private static CardTerminal getCardTerminal(int nIndex) throws CardException {
    TerminalFactory oTc = TerminalFactory.getDefault();
    CardTerminals oCt = oTc.terminals();
    CardTerminal oTerminal;
    // A bad index raises IndexOutOfBoundsException, which is unchecked, not CardException.
    if (nIndex < 0 || nIndex >= oCt.list().size()) {
      throw new IndexOutOfBoundsException("Invalid reader index!");
    } else {
      oTerminal = oCt.list().get(nIndex);
    }
    return oTerminal;
  }
}
