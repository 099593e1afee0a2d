package app.route;

/** An item shown in a selectable list, identified by its (database) id. */
public interface ListItem {
    long getId();
}
