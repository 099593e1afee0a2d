/*
 * Describes a holder with a frame, a location and a store, whose save and restore each take a byte
 * array and a listener. The nested listeners chain: a StoreListener's begin yields a
 * SessionListener and its read yields an ExtendedListener. SessionListener.open yields a
 * ChangeListener. ChangeListener and ValueListener open each other, and ChangeListener also opens
 * further ChangeListeners, so nesting can go to any depth.
 */
package app.ui;

import app.constants.LiteralValue;
import app.header.HeaderInfo;
import app.meta.SourceRef;
import app.names.Identifier;
import app.names.QualifiedId;

public interface LocationHolder {
    interface ChangeListener {
        void onStart();
        void onUpdate(Identifier frame, LiteralValue data);
        void onReplace(Identifier frame, QualifiedId field, Identifier oldFrame);
        void onSet(Identifier frame, Object value);

        ValueListener openValue(Identifier frame);
        ChangeListener openChange(Identifier frame, QualifiedId field);
    }

    /**
     * Extends SessionListener with openWith, which adds a count to the field and source that open
     * takes.
     */
    interface ExtendedListener extends SessionListener {
        ChangeListener openWith(int count, QualifiedId field, SourceRef value);
    }

    interface SessionListener {
        void onClose();
        ChangeListener open(QualifiedId field, SourceRef value);
    }

    interface StoreListener {
        SessionListener begin(Identifier frame, String name, Object annotation);
        ExtendedListener read(Identifier frame, String name);
    }

    interface ValueListener {
        void onEnd();
        void onValue(Object value);
        void onResult(LiteralValue frame);
        void onLink(QualifiedId type, Identifier frame);
        ChangeListener openChange(QualifiedId field);
    }

    void restore(SessionListener sessionListener, byte[] bytes);

    void save(StoreListener storeListener, byte[] bytes);

    QualifiedId getFrame();

    String getLocation();

    HeaderInfo getStore();
}
