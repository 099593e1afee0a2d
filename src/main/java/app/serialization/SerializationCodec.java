/*
 * Combines Serializer and Deserializer, redeclaring getDescriptor to merge both inherited
 * declarations.
 */
package app.serialization;

import kotlinx.serialization.descriptors.SerialDescriptor;

public interface SerializationCodec extends Serializer, Deserializer {
    @Override
    SerialDescriptor getDescriptor();
}
