/*
 * Pairs an integer JSlider with a text field that shows the slider position divided by scale, or
 * ten raised to that in log mode. Moving the slider rewrites the field, and pressing Enter in the
 * field moves the slider. Either path marks the checkbox selected and sends one ChangeEvent to the
 * single registered listener. The updating flag stops a programmatic setValue from echoing back
 * into the field. When a ButtonGroup is given, the checkbox is shown and grouped; otherwise a
 * checkbox that is never added to the panel still carries the selected state.
 */
package com.brivorio.compress.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LabeledSlider  extends JPanel implements ChangeListener, ActionListener
{
   private String labelText;
   private int minimum;
   private int maximum;
   private int initialValue;

   private JSlider slider;
   private JCheckBox checkBox;
   private float scale;
   private JTextField valueField=new JTextField();
   private JLabel label;
   /**
    * Only one listener is kept; addChangeListener replaces any earlier one.
    */
   private ChangeListener changeListener;
   private boolean updating;
   private boolean logScale=false;
   /**
    * Smallest value reachable in log mode, 10^(min/scale); for example min -20 with scale 10 gives
    * 0.01.
    */
   private float logMin;

   private int rowY=8;

   public LabeledSlider(String text, int min, int max, int value, float scale)
   {
      this(text,min,max,value,scale,null,false,false);
   }

   public LabeledSlider(String text, int min, int max, int value, float scale, boolean log)
   {
      this(text,min,max,value,scale,null,false,log);
   }
   public LabeledSlider(String text, int min, int max, int value, float scale, ButtonGroup group, boolean selected, boolean log)
   {
      labelText=text;
      this.scale=scale;
      logScale=log;
      setLayout(null);
      setSize(410, 25);
      setPreferredSize(new Dimension(410, 25));
      setBorder(BorderFactory.createLoweredBevelBorder());

      if(log)
         logMin=(float)Math.pow(10, min/scale);

      if(group!=null)
      {
         checkBox=new JCheckBox(text);
         checkBox.setSelected(selected);
         checkBox.setBounds(5, rowY, 100, 20);
         group.add(checkBox);
         add(checkBox);
      }
      else
      {
         // Never added to the panel, but isSelected, setSelected and stateChanged still use it.
         checkBox=new JCheckBox("Hidden");
         checkBox.setSelected(selected);
         label=new JLabel(text);
         label.setBounds(25, rowY, 125, 20);
         add(label);
      }

      slider=new JSlider(min, max, value);
      setValue(getSliderValue());
      slider.setOrientation(JSlider.HORIZONTAL);
      slider.setBounds(145, rowY, 250, 20);
      add(slider);

      valueField.setPreferredSize(new Dimension(50, 16));
      valueField.setBounds(400, rowY, 40, 20);
      add(valueField);
      slider.addChangeListener(this);
      valueField.addActionListener(this);
      stateChanged(null);
      validate();

   }
   public void setEnabled(boolean b)
   {
      slider.setEnabled(b);
      valueField.setEnabled(b);
      checkBox.setEnabled(b);
      if(label!=null) label.setEnabled(b);
   }

   public void addChangeListener(ChangeListener listener)
   {
      changeListener=listener;
   }
   public String getText()
   {
      return labelText;
   }
   public JSlider getSlider()
   {
      return slider;

   }
   public boolean isSelected()
   {
      return checkBox.isSelected();
   }
   public void setSelected(boolean b)
   {
      checkBox.setSelected(b);
   }
   public float getValue()
   {
      // Reads the field text, so the result can differ from the slider until Enter is pressed;
      // non-numeric text makes Float.parseFloat throw NumberFormatException.
      return Float.parseFloat(valueField.getText());
   }

   /**
    * For example scale 10 and slider 20 give 2.0 in linear mode or 100.0 in log mode.
    */
   public float getSliderValue()
   {
      if(logScale)
         return (float)Math.pow(10, (float)slider.getValue()/scale);
      else
         return (float)slider.getValue()/scale;
   }

   public void setValue(float value)
   {
      updating=true;
      valueField.setText(String.valueOf(roundForDisplay(value)));
      // Converted back to slider units and truncated by the int cast; for example in log mode with
      // scale 10, value 50 gives log10 of about 1.699, so the slider is set to 16.
      slider.setValue((int)(valueToSlider(value)*scale));
      updating=false;
   }
   public JTextField getTextField()
   {
      return valueField;
   }

   private float valueToSlider(float v)
   {
      if(!logScale)
         return (float)v;

      // Values below logMin, including zero and negatives whose log is undefined, are clamped to
      // the exponent of logMin.
      if(v<logMin)
         return (float)log10(logMin);

      return (float)log10(v);
   }

   private static final double LN10 = Math.log(10);
   private static double log10(double p)
   {
      return Math.log(p)/LN10;
   }

   /**
    * Larger values get fewer decimals: 123.6 becomes 124, 12.34 becomes 12.3 and 1.234 becomes
    * 1.23.
    */
   private float roundForDisplay(float v)
   {
      if(v>=100)
         return (int)(v+.5f);
      else
         if(v>=10)
            return (int)(10*(v+.05f))/10f;
         else
            return (int)(100*(v+.005f))/100f;
   }

   public void stateChanged(ChangeEvent e)
   {
      // Skipped during setValue so the typed value isn't overwritten by the value taken from the
      // truncated slider position.
      if(!updating)
         valueField.setText(String.valueOf(roundForDisplay(getSliderValue())));

      if(checkBox!=null && !updating)
         checkBox.setSelected(true);

      // The listener hears every change, including the ones made by setValue.
      if(changeListener!=null)
         changeListener.stateChanged(new ChangeEvent(this));
   }
   public void setMinimum(int n)
   {
      // Moves the thumb to the new bound as well as changing the range.
      slider.setValue(n);
      slider.setMinimum(n);
   }
   public void setMaximum(int n)
   {
      slider.setValue(n);
      slider.setMaximum(n);
   }

   public void actionPerformed(ActionEvent e)
   {
      if(checkBox!=null && !updating)
         checkBox.setSelected(true);

      // changing the slider triggers stateChanged(), so set updating=true to prevent the text field update
      updating=true;

      // update the slider when the user enters a value in the text field
      try
      {
         setValue(Float.parseFloat(valueField.getText()));
      }
      catch(NumberFormatException ex)
      {
         // Bad input is replaced by the value the slider currently represents.
         valueField.setText(String.valueOf(roundForDisplay(getSliderValue())));
      }
      updating=false;
   }

}
