package com.zaldalio.multiiso.hid.gui;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JDialog;

public class FrmInformation extends JDialog {


    /**
     * Creates new form FrmInformation
     */
    public FrmInformation(java.awt.Frame parent, boolean modal) {
        // The modal argument is passed on here, but initComponents later calls setModal(true), so
        // the dialog is modal whichever value the caller gave.
        super(parent, modal);
        initComponents();
        // Must follow initComponents, because loadGraphics reads the label's width and height,
        // which are set only once pack() has laid out the form.
        this.loadGraphics();
    }

    private void loadGraphics() {
        int nImageSize;

        // Takes the smaller side so the logo stays square and fits the label; a label 181 wide and
        // 150 tall gives a 150 by 150 logo.
        if (this.oLblImage.getWidth() < this.oLblImage.getHeight()) {
            nImageSize = this.oLblImage.getWidth();
        } else {
            nImageSize = this.oLblImage.getHeight();
        }

        try {
            ImageIcon oLogo;
            Image oImg;
            BufferedImage oBi;

            // A missing resource or a zero-sized label makes a step in this block throw, and the
            // catch below only prints the message.
            oLogo = new ImageIcon(ClassLoader.getSystemResource("resources/zaldalio_rgb.png"));

            oImg = oLogo.getImage();
            // The ARGB buffer keeps the logo's transparency, and drawImage scales the source image
            // to fill the whole square.
            oBi = new BufferedImage(nImageSize, nImageSize, BufferedImage.TYPE_INT_ARGB);
            Graphics g = oBi.createGraphics();
            g.drawImage(oImg, 0, 0, nImageSize, nImageSize, null, null);

            oLogo = new ImageIcon(oBi);
            this.oLblImage.setIcon(oLogo);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
  	@SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        oLblImage = new javax.swing.JLabel();
        oLblAppName = new javax.swing.JLabel();
        oLblVersion = new javax.swing.JLabel();
        oLblCopyright = new javax.swing.JLabel();

        // Closing releases the dialog's window resources rather than only hiding it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("About"); // NOI18N
        setForeground(new java.awt.Color(255, 255, 255));
        setIconImage(null);
        setLocationByPlatform(true);
        setModal(true);
        setResizable(false);
        setType(java.awt.Window.Type.POPUP);

        oLblImage.setBackground(new java.awt.Color(0, 0, 0));
        oLblImage.setForeground(new java.awt.Color(255, 255, 255));
        oLblImage.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        oLblImage.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(153, 153, 153)));
        oLblImage.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        oLblImage.setOpaque(true);

        oLblAppName.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        oLblAppName.setText("Acme Multi-ISO Keyboard Configurator"); // NOI18N

        oLblVersion.setText("Version 1.7"); // NOI18N

        oLblCopyright.setFont(new java.awt.Font("Tahoma", 0, 9)); // NOI18N
        oLblCopyright.setText("\u00a9 2013 - 2020 Acme"); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(18, 18, 18)
                .addComponent(oLblImage, javax.swing.GroupLayout.PREFERRED_SIZE, 181, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(5, 5, 5)
                        .addComponent(oLblAppName, javax.swing.GroupLayout.PREFERRED_SIZE, 260, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(oLblVersion, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 260, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(oLblCopyright))))
                .addContainerGap(18, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(oLblImage, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(oLblAppName)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(oLblVersion)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 67, Short.MAX_VALUE)
                        .addComponent(oLblCopyright)))
                .addGap(19, 19, 19))
        );

        // Sizes the dialog and its labels from this layout, giving oLblImage the dimensions
        // loadGraphics depends on.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JLabel oLblAppName;
    private javax.swing.JLabel oLblCopyright;
    /**
     * Its packed size sets the logo's square size, so changing this label's width or the text
     * column's height changes the drawn logo.
     */
    private javax.swing.JLabel oLblImage;
    private javax.swing.JLabel oLblVersion;
    // End of variables declaration//GEN-END:variables
}
