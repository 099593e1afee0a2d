/*
 * Contract for writing an object through an Encoder, with a SerialDescriptor describing its
 * structure.
 */
package app.serialization;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Encoder;

public interface Serializer {
    SerialDescriptor getDescriptor();

    void serialize(Encoder encoder, Object obj);
}
