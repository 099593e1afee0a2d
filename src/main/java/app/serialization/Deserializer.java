package app.serialization;

import app.descriptors.Descriptor;

import app.encoding.Decoder;

public interface Deserializer {
    Descriptor getDescriptor();

    Object deserialize(Decoder decoder);
}
