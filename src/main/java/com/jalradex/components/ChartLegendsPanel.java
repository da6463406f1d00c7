/*
 * Translucent overlay panel listing chart legend entries under a header with a move icon, a title
 * and a collapse toggle. The toggle's selected state means collapsed: it hides the scrollable
 * content and shrinks the panel to a fixed size, and the constructor starts in that state.
 * setDraggable lets the user move the panel inside a parent container, and setCurve rebuilds the
 * list from a JFreeChart legend collection.
 */
package com.jalradex.components;

import com.jalradex.utils.IconFactory;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;

public class ChartLegendsPanel extends JPanel {

    private final Color TRANSPARENT_COLOR = new Color(0f, 0f, 0f, 0.2f);

    private JPanel mContentPanel = new JPanel(
        new MigLayout("fillx, gapy 1")
    );

    private JToggleButton mCollapseButton;

    /**
     * Mouse-press offset inside the dragged panel, shared by the press and drag handlers.
     */
    private int mX, mY;

    private Icon mCollapseUpIcon, mCollapseDownIcon;

    public ChartLegendsPanel(){

        JScrollPane scrollPane = new JScrollPane(mContentPanel);

        setLayout(new MigLayout("fill"));

        // createHeaderPanel creates mCollapseButton and fills both icon fields, so it must run
        // before the button is used below.
        add(createHeaderPanel(), "growx, pushx, wrap");
        add(scrollPane, "hidemode 3, wrap");

        mCollapseButton.setSelected(true);
        mCollapseButton.setIcon(mCollapseDownIcon);

        mContentPanel.setVisible(false);
        setCollapseSize(true);
    }

    private JPanel createHeaderPanel(){

        PBLabel labelMove = new PBLabel();
        labelMove.setHorizontalAlignment(SwingConstants.CENTER);
        labelMove.setIcon(IconFactory.createIcon("/open-iconic/svg/move.svg", 16, 16));

        mCollapseButton = new JToggleButton();
        mCollapseButton.setFocusable(false);
        mCollapseButton.setToolTipText("Toggle visibility.");
        mCollapseButton.setIcon(getCollapseUpIcon());
        mCollapseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                if(mCollapseButton.isSelected()){
                    mCollapseButton.setIcon(mCollapseDownIcon);
                    mContentPanel.setVisible(false);
                    setCollapseSize(true);
                } else {
                    mCollapseButton.setIcon(mCollapseUpIcon);
                    mContentPanel.setVisible(true);
                    setCollapseSize(false);
                }
            }
        });

        // Called for its side effect: the action listener and the constructor read
        // mCollapseDownIcon directly, so the field has to be filled here.
        getCollapseDownIcon();

        PBLabel labelHeader = new PBLabel("Curve Settings");
        labelHeader.setHorizontalAlignment(SwingConstants.CENTER);

        JPanel panel = new JPanel(new MigLayout("fill"));
        panel.add(labelMove, "cell 0 0");
        panel.add(labelHeader, "cell 1 0, pushx, growx");
        panel.add(mCollapseButton, "cell 2 0");

        return panel;

    }

    @Override
    protected void paintComponent(Graphics g) {
        // Fills the whole bounds with black at 20% alpha instead of the default background; after
        // setTransparent the parent shows through this tint.
        g.setColor(TRANSPARENT_COLOR);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    private void setCollapseSize(boolean collapse){

        if(collapse){
            // Sizes are set directly, not through a layout manager, matching the setLocation calls
            // the drag handler makes inside the parent.
            setSize(200, 46);
        }else{
            setSize(300, 200);
        }

    }

    private Icon getCollapseUpIcon(){
        if(mCollapseUpIcon == null){
            mCollapseUpIcon = IconFactory.createIcon("/open-iconic/svg/collapse-up.svg", 13, 13);
        }
        return mCollapseUpIcon;
    }

    private Icon getCollapseDownIcon(){
        if(mCollapseDownIcon == null){
            mCollapseDownIcon = IconFactory.createIcon("/open-iconic/svg/collapse-down.svg", 13, 13);
        }
        return mCollapseDownIcon;
    }

    public void doHandleDrag(final JPanel parentContainer, final JPanel panel){

        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
               mX = e.getX();
               mY = e.getY();
            }
        });

        panel.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                // Shifts the event point by the panel origin minus the press offset, giving the
                // new origin in parent coordinates. Example: press at (5,4), panel at (100,50) and
                // drag event at (15,10) give (110,56).
                e.translatePoint(e.getComponent().getLocation().x - mX, e.getComponent().getLocation().y-mY);
                int x=e.getX();
                int y=e.getY();
                // The move is skipped unless the new origin lies strictly inside the parent with a
                // 10-pixel margin on the right and bottom.
                if(x > 0 && x < parentContainer.getWidth() -10 && y>0 && y < parentContainer.getHeight()-10){
                    panel.setLocation(e.getX(), e.getY());
                }
            }
        });

    }

    public void setTransparent(){
        setOpaque(false);
    }

    public void setDraggable(JPanel parentContainer){
        doHandleDrag(parentContainer, this);
    }

    public void setCurve(LegendItemCollection legendItems){

        mContentPanel.removeAll();

        // Assumes each legend item's fill paint is a Color; the cast fails for any other Paint.
        for(Iterator iterator = legendItems.iterator(); iterator.hasNext(); ){

            LegendItem legendItem = (LegendItem)iterator.next();
            String standarName = legendItem.getLabel();
            Color color = (Color)legendItem.getFillPaint();
            PBLabel label = new PBLabel(standarName);
            label.setBackground(color);
            label.setOpaque(false);
            mContentPanel.add(label, "wrap");

        }

        // Swing does not lay out again after removeAll and add on its own, so revalidate and
        // repaint update the visible list.
        mContentPanel.revalidate();
        mContentPanel.repaint();

    }

}
