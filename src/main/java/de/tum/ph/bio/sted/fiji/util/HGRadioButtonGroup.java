package de.tum.ph.bio.sted.fiji.util;

import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/*This class builds a JPanel with a small group of RadioButtons
and associates them with a box layout along the given axis

Instantiating this class requires you to define an actionlistener
you would like to use, and then add the panel to display.
*/
public class HGRadioButtonGroup extends JPanel{
	ActionListener Parent;	                 //the associated actionlistener
	JRadioButton rb[];                       //all radiobuttons in this group
	ButtonGroup rbGroup;                     //the ButtonGroup to associate mutually exclusive functionality
	
    /**
     * Each button's action command equals its label, so the listener can tell buttons apart by
     * getActionCommand.
     */
    public HGRadioButtonGroup(ActionListener RadioListener, String [] ButtonStrings, int DefaultSelection, int AxisDirection) {
        //fall back to the first button if the default index is out of range
        if (DefaultSelection < 0 || DefaultSelection >= ButtonStrings.length){
        	DefaultSelection = 0;
        }
        Parent = RadioListener;
        setLayout(new BoxLayout(this, AxisDirection));
        rbGroup = new ButtonGroup();
		rb = new JRadioButton[ButtonStrings.length];
		for (int i = 0; i < ButtonStrings.length; i++){
			//instantiate the button with its String, then add the actionlistener
			rb[i] = new JRadioButton( ButtonStrings[i] );
			rb[i].setActionCommand( ButtonStrings[i] );
			rb[i].addActionListener( Parent );
			//add the button to the ButtonGroup and to the main panel
			rbGroup.add(rb[i]);
			add(rb[i]);
		}
		// Selecting the default this way sets the state without sending an ActionEvent to the
		// listener.
		rb[DefaultSelection].setSelected(true);
    }
}
