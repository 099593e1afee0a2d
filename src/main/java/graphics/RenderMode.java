package graphics;

/** How tiles are drawn (app/render/DisplayConfig): as they are, or through a colour filter. */
public enum RenderMode {
    NONE
}
