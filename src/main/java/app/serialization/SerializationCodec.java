package app.serialization;

import app.descriptors.Descriptor;

public interface SerializationCodec extends Serializer, Deserializer {
    @Override
    Descriptor getDescriptor();
}
