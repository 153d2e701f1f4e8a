package se.prirevo.engine;

/**
 * Render mode requests carry a generation; only the one matching the latest nextGeneration is
 * applied, so older requests are dropped.
 */
public interface RenderTarget {

    /**
     * Generate a new generation for this view.
     * Used in synchronised change of view render mode.
     *
     * @return The new generation.
     */
    int nextGeneration();

    /**
     * Set the views render mode - render on demand or continuous render.
     *
     * @param generation The generation this update is for.
     * @param render true for continuous
     */
    void updateRenderMode(int generation, boolean render);

    /**
     * Ask the view to render when possible.
     * For on demand render.
     */
    void requestRender();
}
