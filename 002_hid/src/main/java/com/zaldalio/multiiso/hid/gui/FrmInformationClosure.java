/*
 * Closes the FrmInformation window it was built with by disposing it whenever an action event
 * reaches it.
 */
package com.zaldalio.multiiso.hid.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FrmInformationClosure implements ActionListener {

    final FrmInformation owner;

    FrmInformationClosure(FrmInformation owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        owner.dispose();
    }
}
