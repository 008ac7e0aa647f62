// Stand-in for the Multi-ISO reader: the javax.smartcardio provider that offers its TerminalFactory.
package com.zaldalio.multiiso.standin;

import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public class StandInProvider extends Provider {

	public static final String TYPE = "MultiIsoStandIn";

	public StandInProvider() {
		super(TYPE, "1.0", "Stand-in for the Multi-ISO reader");
		put("TerminalFactory." + TYPE, Factory.class.getName());
	}

	public static class Factory extends TerminalFactorySpi {

		public Factory(Object oParams) {
		}

		@Override
		protected CardTerminals engineTerminals() {
			return new Terminals();
		}
	}

	// The readers that the setting multiiso.standin.readers asks for, read at every listing
	static class Terminals extends CardTerminals {

		@Override
		public List<CardTerminal> list(State enState) {
			// Only State.ALL works in this stub; javax.smartcardio also lets list filter by card
			// presence or by change, which here throws.
			if (enState != State.ALL)
				throw new UnsupportedOperationException("The stand-in lists all readers only");

			int nReaders = Integer.parseInt(StandInReader.setting("readers", "1"));
			List<CardTerminal> aoReaders = new ArrayList<CardTerminal>();
			for (int n = 0; n < nReaders; n++)
				aoReaders.add(StandInReader.get(n));
			return aoReaders;
		}

		@Override
		public boolean waitForChange(long lTimeout) {
			throw new UnsupportedOperationException("Not used by the program");
		}
	}
}
