package com.zaldalio.multiiso.hid.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Main window: the reader list, the HID configuration and the key loading of the selected reader.
 */
public class FrmMain extends JFrame {

    private SearchReaderThread oSearchReaderThread;
    private JComboBox oDrpReader;
    private JLabel oLblReader;
    private JButton oBtnAbout;
    private JPanel oPanReader;
    private PanKeyLoading oPanKeyLoading;

    public FrmMain() {
        initComponents();
    }

    private void initComponents() {
        oSearchReaderThread = new SearchReaderThread();
        oDrpReader = new JComboBox(oSearchReaderThread);
        oLblReader = new JLabel("Reader:");
        oBtnAbout = new JButton("About");
        oPanReader = new JPanel(new FlowLayout(FlowLayout.LEFT));
        oPanKeyLoading = new PanKeyLoading();

        setTitle("Acme Multi-ISO Keyboard Configurator");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // the reader list follows the readers while the window is open
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent evt) {
                oSearchReaderThread.start();
            }

            @Override
            public void windowClosed(WindowEvent evt) {
                oSearchReaderThread.stop();
            }
        });

        oDrpReader.setPrototypeDisplayValue("Multi-ISO reader name of a usual length 00");
        oDrpReader.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                oPanKeyLoading.setReaderIndex(oDrpReader.getSelectedIndex());
            }
        });

        oBtnAbout.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                oBtnAboutActionPerformed(evt);
            }
        });

        oPanReader.add(oLblReader);
        oPanReader.add(oDrpReader);
        oPanReader.add(oBtnAbout);

        getContentPane().add(oPanReader, BorderLayout.NORTH);
        getContentPane().add(oPanKeyLoading, BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(null);
    }

    private void oBtnAboutActionPerformed(ActionEvent evt) {
        FrmInformation oFrmInformation = new FrmInformation(this, true);
        // Escape closes the dialog
        oFrmInformation.getRootPane().registerKeyboardAction(new FrmInformationClosure(oFrmInformation),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        oFrmInformation.setLocationRelativeTo(this);
        oFrmInformation.setVisible(true);
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new FrmMain().setVisible(true);
            }
        });
    }
}
