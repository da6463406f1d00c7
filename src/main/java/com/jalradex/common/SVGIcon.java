package com.jalradex.common;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.w3c.dom.Document;

/*
 * Simple SVG icon class. It extends ImageIcon for direct use in your Swing applications.
 */

public class SVGIcon extends ImageIcon {

    /**
     * Keeps the rendered image in memory instead of writing it anywhere. getBufferedImage stays
     * null until transcode has called writeImage.
     */
    protected class BufferedImageTranscoder extends ImageTranscoder {

        protected BufferedImage mBufferedImage;

        @Override
        public BufferedImage createImage(int aWidth, int aHeight) {
            // ARGB keeps the SVG's transparent areas transparent in the icon.
            return new BufferedImage(aWidth, aHeight, BufferedImage.TYPE_INT_ARGB);
        }

        @Override
        public void writeImage(BufferedImage aImage, TranscoderOutput aOutput) throws TranscoderException {
            mBufferedImage = aImage;
        }

        public BufferedImage getBufferedImage()
        {
            return mBufferedImage;
        }
        
        /* Allows the user to resize the svg file */
        public void setDimensions(int width, int height)
        {
            // Batik reads these hints as Float. Setting both fixes the output at exactly width by
            // height.
            hints.put(SVGAbstractTranscoder.KEY_WIDTH, new Float(width));
            hints.put(SVGAbstractTranscoder.KEY_HEIGHT, new Float(height));
        }
    }

    /**
     * Constructor.
     * @param path the path to the SVG source document.
     * @throws org.apache.batik.transcoder.TranscoderException
     */
    public SVGIcon(String path) throws TranscoderException
    {
        // A width and height of 0 skip sizing, so the document's own size is used.
        this(path, 0, 0);
    }
    
    /**
     * Constructor.
     * @param path the path to the SVG source document.
     * @param w the width of the image.
     * @param h the height of the image.
     * @throws org.apache.batik.transcoder.TranscoderException
     */
    public SVGIcon(String path, int w, int h) throws TranscoderException
    {
        TranscoderInput input_svg_image = new TranscoderInput(path);
        generateBufferedImage(input_svg_image, w, h);
    }
    
    /**
     * Constructor.
     * @param doc the svg document object
     * @throws org.apache.batik.transcoder.TranscoderException
     */
    public SVGIcon(Document doc) throws TranscoderException
    {
        // A width and height of 0 skip sizing, so the document's own size is used.
        this(doc, 0, 0);
    }
    
    /**
     * Constructor.
     * @param doc the svg document object
     * @param w the width of the image
     * @param h the height of the image.
     * @throws org.apache.batik.transcoder.TranscoderException
     */
    public SVGIcon(Document doc, int w, int h) throws TranscoderException
    {
        TranscoderInput input_svg_image = new TranscoderInput(doc);
        generateBufferedImage(input_svg_image, w, h);
    }
    
    protected void generateBufferedImage(TranscoderInput in, int w, int h) throws TranscoderException
    {
        BufferedImageTranscoder image_transcoder = new BufferedImageTranscoder();
        
        // Both values must be nonzero. If only one is 0, e.g. 32 by 0, no sizing happens at all
        // and the intrinsic size is used.
        if (w != 0 && h != 0)
        {
            image_transcoder.setDimensions(w, h);
        }
        // The null output is never written to, because writeImage only stores the image.
        image_transcoder.transcode(in, null);
        
        setImage(image_transcoder.getBufferedImage());
    }
}
