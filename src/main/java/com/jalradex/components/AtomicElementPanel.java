/*
 * Builds a tile of preferred size 60 by 40 that names one element or chemistry result in an 18
 * point label. When an element is shown, its name appears below in 10 point. One constructor
 * decides from an IFormattedChemResult whether to show the result's own name or its element. The
 * other shows an element, optionally with a curve order.
 */
package com.jalradex.components;

import com.jalradex.AtomicElement;
import com.jalradex.ngdata.model.IFormattedChemResult;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AtomicElementPanel extends JPanel 
{
    public AtomicElementPanel(IFormattedChemResult chemResult) {
        setLayout(new MigLayout("fill, insets 0, flowy"));
        
        // The result's own name is shown when it is a formula, nominal or LE, or when its name
        // differs from its element's symbol. Only a plain element result falls through to the
        // element form.
        if(chemResult.isFormula() 
                || !chemResult.getName().equals(chemResult.getElement().symbol) 
                || chemResult.isNominal() 
                || chemResult.isLe()) {
            createElementPanel(chemResult, null);                        
        } else {
            createElementPanel(null, chemResult.getElement());
        } 
        
        setPreferredSize(new Dimension(60, 40));
    }
    
    private void createElementPanel(IFormattedChemResult chemResult, AtomicElement element) {
        // The public constructor always passes one non-null argument, so this guard only matters
        // for other callers.
        if(chemResult ==null && element ==null) {
            return;
        }
        
        boolean useElement = element != null;
        
        // An element with atomic number 1 is labelled "LE" instead of its symbol.
        String symbolName = useElement ? element.atomicNumber==1 ? "LE" : element.symbol :  chemResult.getName(); 
        PBLabel labelSymbol = new PBLabel(symbolName);
        labelSymbol.setFont(labelSymbol.getFont().deriveFont(Font.PLAIN, 18));
        
        // Blue marks the atomic-number-1 element and results flagged LE or nominal.
        if((useElement && element.atomicNumber==1) || (!useElement && (chemResult.isLe() || chemResult.isNominal())) ) {
            labelSymbol.setForeground(new Color(16, 147, 200));
        }
        
        if(useElement) {
            PBLabel labelName = new PBLabel(element.name());
            labelName.setFont(labelName.getFont().deriveFont(Font.PLAIN, 10));
            
            add(labelSymbol, "split 2, aligny  top, growx, pushx, gapy 8");
            add(labelName, "growx, pushx, gapy 0");            
        } else {
            add(labelSymbol, "align 50% 50%, growx, pushx, gapy 0");
        }
    }
    
    public AtomicElementPanel(AtomicElement element, int curveOrder, boolean isMulticurve) {
        setLayout(new MigLayout("fill, insets 0, flowy"));
        createElementPanel(element, curveOrder, isMulticurve);
        
        
        setPreferredSize(new Dimension(60, 40));
    }  
    
    private void createElementPanel(AtomicElement element, int curveOrder, boolean isMulticurve) {
        if (element != null) {
            PBLabel labelName = new PBLabel(element.name());

            // The curve order is appended only for multicurve: symbol Fe with order 2 gives "Fe2",
            // otherwise just "Fe".
            String stitle = String.format("%s%s", element.symbol, (isMulticurve ? curveOrder : ""));
            PBLabel labelSymbol = new PBLabel(stitle);
            
            labelName.setFont(labelName.getFont().deriveFont(Font.PLAIN, 10));
            labelSymbol.setFont(labelSymbol.getFont().deriveFont(Font.PLAIN, 18));
            
            add(labelSymbol, "split 2, aligny  top, growx, pushx, gapy 10");
            add(labelName, "growx, pushx, gapy 0"); 
        }
    }

}
