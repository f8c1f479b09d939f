/*
 * Runs a subclass's doAction on a low-priority daemon thread while a modal dialog shows a message
 * and a Cancel button. start shows the dialog and starts the thread only once the dialog has
 * opened. The Cancel button calls the cancel hook, and the dialog closes only through ended.
 */
package org.semanticweb.kaon2.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Utility class for executing background action.  
 */
public abstract class BackgroundAction extends Thread {
    protected final JDialog m_notification;
    
    public BackgroundAction(final String infoMessage,final JFrame parent) {
        super("KAON2 Background");
        setDaemon(true);
        // Priority 3 is below Thread.NORM_PRIORITY, which is 5.
        setPriority(3);
        m_notification=createNotificationDialog(infoMessage,parent);
    }
    
    /**
     * The thread starts from windowOpened so the action cannot dispose the dialog before it
     * appears. Showing a modal dialog blocks the caller until disposal, so start returns only
     * after ended.
     */
    public void start() {
        m_notification.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                BackgroundAction.super.start();
            }
        });
        m_notification.setVisible(true);
    }
    
    protected JDialog createNotificationDialog(final String infoMessage,final JFrame parent) {
        final JButton cancelButton=new JButton("Cancel");
        cancelButton.setMnemonic('C');
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
        final JPanel buttons=new JPanel(new FlowLayout(FlowLayout.CENTER,0,5));
        buttons.add(cancelButton);

        final JLabel infoLabel=new JLabel(infoMessage);
        infoLabel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

        final JPanel co=new JPanel(new BorderLayout());
        co.add(infoLabel,BorderLayout.CENTER);
        co.add(buttons,BorderLayout.SOUTH);

        final JDialog dialog=new JDialog(parent,"KAON2",true);
        // The window's close button does nothing, so the user cannot dismiss the dialog while work
        // continues.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.setContentPane(co);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        return dialog;
    }
    
    /**
     * Runs on the event thread when Cancel is pressed and does nothing unless overridden.
     */
    public void cancel() {
    }
    
    public void run() {
        doAction();
    }
    
    /**
     * Disposing the dialog releases the caller blocked in start.
     */
    protected void ended() {
        m_notification.dispose();
    }
    
    /**
     * Override this method to implement your background action.
     */
    protected abstract void doAction();
}
