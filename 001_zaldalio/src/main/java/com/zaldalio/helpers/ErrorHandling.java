/*
 * Shows a modal message dialog whose title and icon follow the given severity, breaking long
 * messages into lines first.
 */
package com.zaldalio.helpers;

import javax.swing.JOptionPane;

public class ErrorHandling
{
	public enum ErrorLevel
	{
		EL_WARNING,
		EL_INFO,
		EL_CRITICAL
	}

	public static void handle(String szMessage, ErrorLevel enErrorLevel)
	{
		String szTitle = "";
		int nMessageType = JOptionPane.ERROR_MESSAGE;
		int n, nMaxLength = 90;
		
		switch(enErrorLevel)
		{
			case EL_WARNING:
				szTitle = "Warning";
				nMessageType = JOptionPane.WARNING_MESSAGE;
				break;
				
			case EL_INFO:
				szTitle = "Information";
				nMessageType = JOptionPane.INFORMATION_MESSAGE;
				break;
				
			case EL_CRITICAL:
				szTitle = "Error";
				nMessageType = JOptionPane.ERROR_MESSAGE;
				break;
		}
		
		// Wrap long messages at the next space after every nMaxLength characters
		if(szMessage.length() > nMaxLength)
		{
			// Scans from position 90, and at each space inserts a newline before it, then jumps
			// about 90 characters ahead, so each line runs at least 90 characters and ends at a
			// word break.
			for(n = nMaxLength; n < szMessage.length(); n++)
			{
				if(szMessage.charAt(n) == ' ')
				{
					szMessage = szMessage.substring(0, n) + "\n" + szMessage.substring(n);
					n += nMaxLength;
					if(n >= szMessage.length())
						break;
				}
			}
		}
		
		JOptionPane.showMessageDialog(null, szMessage,  szTitle, nMessageType);
	}
}
