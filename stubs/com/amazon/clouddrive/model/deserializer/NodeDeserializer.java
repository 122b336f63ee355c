// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): reads the fields every node shares.
package com.amazon.clouddrive.model.deserializer;

import com.amazon.clouddrive.model.IEditableNode;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

/**
 * Holder of the reader of the fields every node shares.
 */
public final class NodeDeserializer {

    private NodeDeserializer() {
    }

    /**
     * Reads one shared node field into a node; returns false for a field it does not know.
     */
    public static class NodeFieldDeserializer {

        /**
         * @param jp the parser, on the field's value
         * @param fieldName the field name
         * @param toFill the node to fill
         * @param <U> the node type
         * @return whether the field was read
         * @throws IOException when the value is malformed
         */
        public <U extends IEditableNode> boolean handleField(JsonParser jp, String fieldName, U toFill)
                throws IOException {
            switch (fieldName) {
                case "id":
                    toFill.setId(SimpleDeserializers.deserializeString(jp));
                    return true;
                case "name":
                    toFill.setName(SimpleDeserializers.deserializeString(jp));
                    return true;
                case "kind":
                    toFill.setKind(SimpleDeserializers.deserializeString(jp));
                    return true;
                case "status":
                    toFill.setStatus(SimpleDeserializers.deserializeString(jp));
                    return true;
                case "description":
                    toFill.setDescription(SimpleDeserializers.deserializeString(jp));
                    return true;
                case "createdDate":
                    toFill.setCreatedDate(SimpleDeserializers.deserializeString(jp));
                    return true;
                case "modifiedDate":
                    toFill.setModifiedDate(SimpleDeserializers.deserializeString(jp));
                    return true;
                case "version":
                    toFill.setVersion(SimpleDeserializers.deserializeLong(jp));
                    return true;
                case "parents":
                    toFill.setParents(SimpleListDeserializers.STRING_LIST_DESERIALIZER.deserialize(jp));
                    return true;
                case "labels":
                    toFill.setLabels(SimpleListDeserializers.STRING_LIST_DESERIALIZER.deserialize(jp));
                    return true;
                default:
                    return false;
            }
        }
    }
}
