package app.serialization;

import app.descriptors.Descriptor;
import app.encoding.Encoder;

public interface Serializer {
    Descriptor getDescriptor();

    void serialize(Encoder encoder, Object obj);
}
