/*
 * Groups transforms into one node. addChild sorts each one into children if it is Positioned and
 * into overlays otherwise. Every prepare, draw, dirty update and context change is forwarded to
 * children first and then to overlays, so overlays are handled after and drawn over them. Picking
 * looks only at overlays. All methods share the node's monitor, so adding a child cannot
 * interleave with a traversal.
 */
package se.prirevo.engine.prirevo;

import java.util.Iterator;
import java.util.LinkedList;

import se.prirevo.engine.gfx.RenderContext;
import se.prirevo.engine.gfx.geometry.GeometryNode;
import se.prirevo.engine.gfx.spatial.Positioned;
import se.prirevo.engine.utils.Vector2f;

public class CompositeNode extends Transform
{
    private final LinkedList<Transform> children = new LinkedList<>();
    private final LinkedList<Transform> overlays = new LinkedList<>();

    public synchronized void addChild(Transform child)
    {
        if (child instanceof Positioned)
        {
            children.add(child);
        }
        else
        {
            overlays.add(child);
        }
    }

    @Override
    protected synchronized void onPrepare(RenderStack renderStack)
    {
        for (Transform child : children)
        {
            child.render(renderStack);
        }

        for (Transform overlay : overlays)
        {
            overlay.render(renderStack);
        }
    }

    @Override
    protected synchronized void onPostRender(RenderStack renderStack)
    {
        for (Transform child : children)
        {
            child.draw(renderStack);
        }

        for (Transform overlay : overlays)
        {
            overlay.draw(renderStack);
        }
    }

    @Override
    public synchronized void applyDirty()
    {
        // The node's own state is updated before that of its descendants.
        super.applyDirty();
        for (Transform child : children)
        {
            child.applyDirty();
        }

        for (Transform overlay : overlays)
        {
            overlay.applyDirty();
        }
    }

    @Override
    public synchronized void setRenderContext(RenderContext output)
    {
        super.setRenderContext(output);

        for (Transform child : children)
        {
            child.setRenderContext(output);
        }

        for (Transform overlay : overlays)
        {
            overlay.setRenderContext(output);
        }
    }

    /**
     * Overlays are searched from last added to first, the reverse of draw order, so the topmost
     * hit wins; Positioned children are never picked here.
     */
    @Override
    public synchronized GeometryNode pickLocal(Vector2f point)
    {
        Iterator<Transform> overlayIt = overlays.descendingIterator();
        while (overlayIt.hasNext())
        {
            Transform t = overlayIt.next();
            GeometryNode node = t.pickNode(point);
            if (node != null)
            {
                return node;
            }
        }
        return null;
    }
}
