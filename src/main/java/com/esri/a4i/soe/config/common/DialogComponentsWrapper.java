/*
 * Builds the frame used as the property sheet's edit dialog: an 800x600 window centred on the
 * screen, with a right-aligned row of close and cancel buttons along its bottom edge. It also
 * creates an opaque grid-bag panel but does not add it to the frame here. Callers fetch the parts
 * through the getters to add content and wire up the buttons, and the setters only replace the
 * stored references.
 */
package com.esri.a4i.soe.config.common;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Simple Wrapper around the components needed for the dialog presented by the
 * property sheet.
 */
public class DialogComponentsWrapper {

    private JFrame m_dialog;
    private JPanel m_dialogContainer;
    private JPanel m_buttonPanel;
    private JButton m_closeButton;
    private JButton m_cancelButton;

    public DialogComponentsWrapper(SwingFactory swingFactory, String soeName) {
        init(swingFactory, soeName);
    }

    private void init(SwingFactory swingFactory, String soeName) {
        m_dialog = createDialogWithDefaultRenderingValues(swingFactory, soeName);
        // Centring has to follow setSize, because the offset uses the frame's width and height. On
        // a 1920x1080 screen the frame is placed at (560, 240).
        setInitialCenterPositon(m_dialog);
        m_dialogContainer = createOpaqueDialogContainer(swingFactory);
        m_cancelButton = swingFactory.createButton(swingFactory.msg("propage.edit.advanced.cancel.btn"));
        m_closeButton = swingFactory.createButton(swingFactory.msg("propage.edit.advanced.close.btn"));
        m_buttonPanel = swingFactory.createPanel(new FlowLayout(FlowLayout.RIGHT));
        // Close is added before cancel, so in the right-aligned row close sits to the left of
        // cancel.
        m_buttonPanel.add(m_closeButton);
        m_buttonPanel.add(m_cancelButton);

        // The frame uses BorderLayout, so the buttons take the south edge and leave the centre
        // free for content.
        m_dialog.getContentPane().add(m_buttonPanel, BorderLayout.SOUTH);
    }

    private JFrame createDialogWithDefaultRenderingValues(SwingFactory sw, String soeName) {
        JFrame dialog = new JFrame();
        dialog.setTitle(sw.msg("proppage.title", soeName));
        dialog.setLayout(new BorderLayout());
        dialog.setSize(800, 600);
        // The icon is loaded from the classpath resource "/images/ico.png", resolved relative to
        // this class.
        dialog.setIconImage(new ImageIcon(getClass().getResource("/images/ico.png")).getImage());
        return dialog;
    }

    private void setInitialCenterPositon(JFrame dialog) {
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        // Integer arithmetic is used; a frame larger than the screen gets negative coordinates.
        int x = ((int) dim.getWidth() / 2) - dialog.getWidth() / 2;
        int y = ((int) dim.getHeight() / 2) - dialog.getHeight() / 2;
        dialog.setLocation(x, y);
    }

    private JPanel createOpaqueDialogContainer(SwingFactory sw) {
        JPanel dialogContainer = sw.createPanel(new GridBagLayout());
        dialogContainer.setOpaque(true);
        return dialogContainer;
    }

    public JFrame getDialog() {
        return m_dialog;
    }

    /**
     * Only the reference is replaced: a frame set here gets no button panel, icon or centring from
     * init.
     */
    public void setDialog(JFrame dialog) {
        this.m_dialog = dialog;
    }

    public JPanel getDialogContainer() {
        return m_dialogContainer;
    }

    public void setDialogContainer(JPanel dialogContainer) {
        this.m_dialogContainer = dialogContainer;
    }

    public JButton getCloseButton() {
        return m_closeButton;
    }

    public void setCloseButton(JButton closeButton) {
        this.m_closeButton = closeButton;
    }

    public JButton getCancelButton() {
        return m_cancelButton;
    }

    public void setCancelButton(JButton cancelButton) {
        this.m_cancelButton = cancelButton;
    }

}
