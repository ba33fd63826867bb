/*
 * Fills the panel with a GLJPanel. On each GL display it clears to opaque black, lets the engine
 * draw with Java2D onto an Overlay, and draws that overlay over the surface. display relies on the
 * engine field that the base panel's init sets.
 */
package net.dorneto.inceptus.frontend;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLJPanel;
import com.jogamp.opengl.util.awt.Overlay;

import java.awt.BorderLayout;
import java.awt.Graphics2D;

/**
 * Draws the game through OpenGL: the engine's Java2D drawing goes onto a GL overlay.
 */
public class OpenGLApplet extends LegendApplet {
    private static final long serialVersionUID = 1L;

    private final GLJPanel canvas = new GLJPanel();

    public OpenGLApplet() {
        setLayout(new BorderLayout());
        add(canvas, BorderLayout.CENTER);
        // The inner GL panel takes no focus, leaving focus with this panel, which init makes
        // focusable.
        canvas.setFocusable(false);
        canvas.addGLEventListener(new GLEventListener() {
            private Overlay overlay;

            @Override
            public void init(GLAutoDrawable drawable) {
                // The Overlay needs the drawable, so it is made here rather than in the
                // constructor.
                overlay = new Overlay(drawable);
            }

            @Override
            public void display(GLAutoDrawable drawable) {
                GL gl = drawable.getGL();
                gl.glClearColor(0, 0, 0, 1);
                gl.glClear(GL.GL_COLOR_BUFFER_BIT);
                int w = drawable.getSurfaceWidth(), h = drawable.getSurfaceHeight();
                Graphics2D g = overlay.createGraphics();
                engine.draw(g, w, h);
                // The Graphics2D comes from the overlay each frame and is disposed before the
                // overlay is drawn.
                g.dispose();
                // The full w by h area is marked, so drawAll shows all of this frame's drawing.
                overlay.markDirty(0, 0, w, h);
                overlay.drawAll();
            }

            @Override
            public void reshape(GLAutoDrawable drawable, int x, int y, int w, int h) {
            }

            @Override
            public void dispose(GLAutoDrawable drawable) {
            }
        });
    }
}
