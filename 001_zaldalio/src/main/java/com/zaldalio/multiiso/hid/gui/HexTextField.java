/*
 * Restricts a text field to a hex number with a 0x prefix or, when decimals are allowed, a plain
 * decimal number. Every route that changes the text runs checkInput, which strips invalid
 * characters, adds the prefix and caps the value at the setMaxLength limit, writing any rewrite
 * through super.setText so the check does not recurse. getText returns the value as bare hex
 * digits, which the tooltip, getBytes and getIntegerValue parse.
 */
package com.zaldalio.multiiso.hid.gui;

import com.zaldalio.helpers.Conversion;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.math.BigInteger;

import javax.swing.JTextField;

public class HexTextField extends JTextField implements KeyListener {

    private int nMaxLength = 0;
    private boolean bAllowDecimals = false;

    public HexTextField() {
        initialize();
    }
    
    public void setAllowDecimals(boolean bAllow){
    	bAllowDecimals = bAllow;
    }
    
    private void initialize() {
        addKeyListener(this);
        setText("");
    }
    
    @Override
    public void setText(String szText){
    	// Text set from code is sanitized too, so initialize's empty text becomes 0x in hex mode.
    	super.setText(szText);
    	checkInput();
    }

    @Override
    public String getText() {
    	
    	String szText = super.getText();
    	
    	// For example 0xAB gives AB, a bare 0x gives the empty string, and with decimals allowed
    	// 255 gives ff.
    	if (szText.startsWith("0x") && szText.length() > 2){
    		return szText.substring(2);
    	}
    	else if(szText.startsWith("0x")){
    		return "";
    	}

    	// Decimal input is returned as hexadecimal text
    	if (bAllowDecimals && szText.length() > 0){    		
    		BigInteger oBigInt = new BigInteger(szText);
    		return oBigInt.toString(16); 
    	}
    	
    	return "";
    }

    public void setMaxLength(int nLength) {
        this.nMaxLength = nLength;

        // Setting any tooltip registers the field with Swing's tooltip manager; the text shown
        // comes from getToolTipText(MouseEvent).
        if (nLength > 1) {
            this.setToolTipText(nLength + " bytes");
        } else {
            this.setToolTipText(nLength + " byte");
        }
    }

    @Override
    public String getToolTipText(MouseEvent event) {
    
        String szText = this.getText();
        BigInteger oBigInt;
    	
    	if (szText.length() > 0) {
    		// For text 0x1F the tooltip shows 1f and 31; empty text shows 0.
    		oBigInt = new BigInteger(szText, 16);	
    	}
    	else {
    		oBigInt = BigInteger.ZERO;
    	}
    	    	

        szText = "Actual hexadecimal value: " + oBigInt.toString(16) + "<br>" +
        		 "Actual decimal value: " + oBigInt.toString(10) + "<br>";
    	        
        if (this.nMaxLength > 0) {
            szText = szText + "Maximal number of bytes: " + this.nMaxLength + "<br>";
        }          
        
        if (this.bAllowDecimals == false){
        	szText = szText + "Only hexadecimal input allowed e.g. 0xFF<br>";
        }
        else{
    		szText = szText + "Hexadecimal and decimal input allowed:<br>Hexadecimal example: 0xA0B1<br>Decimal example: 1234<br>";
        }

        return "<html>" + szText + "</html>";
    }
    
    public byte[] getBytes() {    	
    
    	String szHexStr = this.getText();
    	
    	byte[] abyBytes;
    	
    	// Empty text still yields one zero byte, so getByte has an element to read.
    	if (szHexStr.length() == 0){
    		abyBytes = new byte[1];
    		abyBytes[0] = (byte) 0x00;
    	}
    	else {
        	abyBytes = Conversion.hexStrToByteArr(szHexStr);     		
    	}
    	    	
        return abyBytes;
    }
    
    public byte getByte() {
        return this.getBytes()[0];
    }
    
    public int getIntegerValue() {
    	String szHexStr = this.getText();
    	if (szHexStr.length() == 0){
    		return 0;
    	}
    	// Only values up to 7fffffff parse; larger hex text makes parseInt throw
    	// NumberFormatException.
    	return Integer.parseInt(szHexStr,16);
    }

    private boolean checkInput() {
    	String szText = super.getText(); 
    	
        // Decimal checking applies only while decimals are allowed and the text lacks the 0x
        // prefix; the result tells whether the text was rewritten.
        if (bAllowDecimals && szText.startsWith("0x") == false){
        	return this.checkDecimalInput(szText);
        }
        else{
        	return this.checkHexInput(szText);
        }        
        
    }

    @Override
    public void paste() {
        super.paste();
        this.checkInput();
    }

    @Override
    public void cut() {
        super.cut();
        this.checkInput();
    }

    @Override
    public void keyTyped(KeyEvent e) {
        // Key listeners run before the typed character is inserted, so consuming here drops it
        // whenever the existing text had to be rewritten; keyReleased then checks the text that
        // includes it.
        if (this.checkInput()) {
            e.consume();
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        //Not implemented
    }

    @Override
    public void keyReleased(KeyEvent e) {
        this.checkInput();
    }
    
    private boolean checkDecimalInput(String szText){
        boolean bChanged = false;
    	
        for (int n = 0; n < szText.length(); n++) {
            char c = szText.charAt(n);            
            
            if ((c < '0' || c > '9')) {
                // Invalid characters become spaces and are removed afterwards, so 12a3 becomes 123
                // and a minus sign cannot survive.
                szText = szText.replace(c, ' ');
                bChanged = true;
            }
        }                
        
        szText = szText.replaceAll(" ", ""); 
        
        if (szText.length() > 0){
        	BigInteger oBigInt = new BigInteger(szText);
        	    	
            // Clamp to the largest value that fits into nMaxLength bytes
            if (nMaxLength > 0 && oBigInt.bitLength() > nMaxLength * 8) {            	
            	// With nMaxLength 1, the value 300 needs 9 bits, so it is replaced by 2^8 - 1 =
            	// 255.
            	oBigInt = BigInteger.TWO;
            	oBigInt = oBigInt.pow(nMaxLength*8);
            	oBigInt = oBigInt.subtract(BigInteger.ONE);
            	
                szText = oBigInt.toString(10); 
                bChanged = true;
            }
        }
        
        if (bChanged) {
            super.setText(szText);
        }

        return bChanged;
    }
    
    private boolean checkHexInput(String szText){
        boolean bChanged = false; 

    	if (szText.startsWith("0x") == false) {
            // Text without the prefix gains it, so ff becomes 0xff.
            szText = "0x" + szText;
            bChanged = true;
        }

        for (int n = 2; n < szText.length(); n++) {
            char c = szText.charAt(n);
            
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f') && (c < 'A' || c > 'F')) {
                // Replacing keeps the length, so the index stays valid, and only the part after
                // the prefix is touched.
                szText = "0x" + szText.substring(2).replace(c, ' ');
                bChanged = true;
            }
        }        
        
        szText = szText.replaceAll(" ", "");         

        // A positive limit allows two hex digits per byte after the prefix: with nMaxLength 2,
        // 0x12345 becomes 0x1234.
        if ((nMaxLength * 2) > 0 && szText.length() > (nMaxLength * 2) + 2) {
            szText = szText.substring(0, (nMaxLength * 2) + 2);
            bChanged = true;
        }

        if (bChanged) {
            super.setText(szText);
        }

        return bChanged;
    }
}
