/*
 * Parses a brace-nested text container into a tree of Node records, then rebuilds ScenicxObjects
 * from that tree on demand. readNode(DataReference) opens the stream and drives readNode(Node,
 * reader). That method picks a command from each letter and lets runCmd read its argument or
 * recurse into a child up to its closing '}'. NodeDef keeps the parsed tree and a copy of the
 * reference. Each createNodeInstance builds fresh objects and fetches meshes through the
 * ResourceLibrary.
 */
package com.sonyericsson.scenic.obj;

import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.obj.loader.DataReference;
import com.sonyericsson.scenic.obj.readers.NodeReader;
import com.sonyericsson.scenic.obj.scenicx.ScenicxModelReference;
import com.sonyericsson.scenic.obj.scenicx.types.ScenicxNodeDefinition;
import com.sonyericsson.scenic.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.util.ArrayList;
import java.util.List;

/**
 * This node loader handles a simple container format that can define nested structures
 * and includes Scenic mesh files.
 */
public class ScenicContainerLoader implements NodeReader {

    /**
     * Command codes from parseCmd; any other letter gives -1, which runCmd ignores.
     */
    private static final int CMD_NODE = 1;
    private static final int CMD_MESH = 2;
    private static final int CMD_POS = 3;
    private static final int CMD_ROT = 4;

    /**
     * Node class used internally.
     */
    private class Node {
        /**
         * pos and rot stay null unless a P or R command read a full vector, and fromNode skips
         * them then; a child without a Mesh has a null name.
         */
        String mModel;
        String mName;
        Vector3 pos;
        Vector3 rot;
        List<Node> children = new ArrayList<Node>();
    }

    /**
     * Inner class for holding the node definitions.
     */
    private static class NodeDef implements ScenicxNodeDefinition {
        //====================================
        // Fields
        //====================================
        private Node mNode;
        private DataReference mPath;

        //====================================
        // Constructors
        //====================================
        /**
         * Creates a new node definition.
         * @param path Where the file is located.
         * @param node Node.
         */
        public NodeDef(DataReference path, Node node) {
            this.mNode = node;
            // Copied because readNode(DataReference) closes the reference before this definition
            // is used; the copy resolves mesh paths later.
            mPath = path.copy();
        }

        //====================================
        // Methods
        //====================================
        @Override
        public ScenicxObject createNodeInstance(ResourceLibrary lib) {
            synchronized (this) {
                return fromNode(lib, mNode);
            }
        }

        private ScenicxObject fromNode(ResourceLibrary lib, Node node) {
            ScenicxObject snorlaxNode = new ScenicxObject(node.mName);

            Transform transform = new Transform();

            // Translation is applied before rotation, and the rotation vector is passed as three
            // separate x, y and z values.
            if (null != node.pos) {
                transform.translate(node.pos);
            }

            if (null != node.rot) {
                transform.rotate(node.rot.x, node.rot.y, node.rot.z);
            }

            snorlaxNode.setTransform(transform);

            if (null != node.mModel) {
                // Mesh "chair" loads "chair.scenic" resolved against the container's reference,
                // and the model is named chair.
                String path = mPath.getAbsolutePath(node.mModel + ".scenic");
                ScenicxModelReference designPath = new ScenicxModelReference(node.mModel, null, path);
                SceneNode model = lib.getModelInstance(designPath);
                model.setName(node.mModel);
                snorlaxNode.addModel(model);
            }

            int n = node.children.size();
            for (int i = 0; i < n; i++) {
                ScenicxObject child = fromNode(lib, node.children.get(i));
                snorlaxNode.addChild(child);
            }

            return snorlaxNode;
        }

        @Override
        public String getRootPath() {
            return null;
        }

        @Override
        public String getUrl() {
            return null;
        }

        /**
         * No name, root path or URL is kept here.
         */
        @Override
        public String getName() {
            return null;
        }

        @Override
        public boolean isReference() {
            return false;
        }
    }

    //====================================
    // Methods
    //====================================
    int parseCmd(int ch, PushbackReader reader) throws IOException {
        // Only one letter, case-insensitive, chooses the command. An unmatched letter consumes
        // nothing more, so in "Group" the 'r' starts a rotation. For Node the rest of the word is
        // read inside the new child, where o, d and e match nothing.
        ch = Character.toUpperCase(ch);

        int cmd = -1;

        if (ch == 'N') {
            cmd = CMD_NODE;
        } else if (ch == 'M') {
            cmd = CMD_MESH;
        } else if (ch == 'P') {
            cmd = CMD_POS;
        } else if (ch == 'R') {
            cmd = CMD_ROT;
        }
        return cmd;
    }

    /**
     * Returns the text between the first two double quotes, so Mesh "chair" gives chair; null if
     * the closing quote is missing.
     */
    private String parseMesh(PushbackReader reader) throws IOException {
        StringBuffer buffer = new StringBuffer();

        int ch = reader.read();

        while (ch != -1 && ch != '"') {
            ch = reader.read();
        }

        if (ch == '"') {
            ch = reader.read();
        }

        while (ch != -1 && ch != '"') {
            buffer.append((char)ch);
            ch = reader.read();
        }

        if (ch != -1) {
            return buffer.toString();
        }

        return null;
    }

    /**
     * Numbers after '[' are made only of digits, '.' and '-' and separated only by whitespace: "[1
     * -2.5 3]" gives (1, -2.5, 3) and consumes ']'. An exponent, '+' or comma ends a number and
     * leaves an empty token for Float.parseFloat. Returns null if the stream ends right after z.
     */
    private Vector3 parseVector3(PushbackReader reader) throws IOException {
        StringBuffer buffer = new StringBuffer();

        int ch = reader.read();

        while (ch != -1 && ch != '[') {
            ch = reader.read();
        }

        while (ch != -1 && (ch == '[' || Character.isWhitespace(ch))) {
            ch = reader.read();
        }

        while (ch != -1 && (Character.isDigit(ch) || ch == '.' || ch == '-')) {
            buffer.append((char)ch);
            ch = reader.read();
        }

        float x = 0;

        if (ch != -1) {
            x = Float.parseFloat(buffer.toString());
        }
        buffer.setLength(0);

        while (ch != -1 && Character.isWhitespace(ch)) {
            ch = reader.read();
        }

        while (ch != -1 && (Character.isDigit(ch) || ch == '.' || ch == '-')) {
            buffer.append((char)ch);
            ch = reader.read();
        }

        float y = 0;

        if (ch != -1) {
            y = Float.parseFloat(buffer.toString());
        }
        buffer.setLength(0);

        while (ch != -1 && Character.isWhitespace(ch)) {
            ch = reader.read();
        }

        while (ch != -1 && (Character.isDigit(ch) || ch == '.' || ch == '-')) {
            buffer.append((char)ch);
            ch = reader.read();
        }

        float z = 0;

        if (ch != -1) {
            z = Float.parseFloat(buffer.toString());

            return new Vector3(x, y, z);
        }

        return null;
    }

    private void runCmd(Node parent, int cmd, PushbackReader reader) throws IOException {
        Node child;
        switch (cmd) {
            case CMD_NODE:
                child = new Node();
                readNode(child, reader);
                // Attached only after the child's body, up to its '}', has been read.
                parent.children.add(child);
                break;

            case CMD_MESH:
                parent.mModel = parseMesh(reader);
                parent.mName = parent.mModel;
                break;

            case CMD_POS:
                parent.pos = parseVector3(reader);
                break;

            case CMD_ROT:
                parent.rot = parseVector3(reader);
                break;
        }

    }

    /**
     * Skips whitespace, '{' and non-letters and stops at '}' or end of stream; runCmd re-enters
     * here per Node, so each '}' closes the innermost node.
     */
    private void readNode(Node parent, PushbackReader reader) throws IOException {
        int ch = reader.read();
        while (ch != -1) {
            if (!Character.isWhitespace(ch) && ch != '{') {
                if (ch == '}') {
                    break;
                }
                if (Character.isLetter(ch)) {
                    int cmd = parseCmd(ch, reader);
                    runCmd(parent, cmd, reader);
                }
            }
            ch = reader.read();
        }
    }

    @Override
    public ScenicxNodeDefinition readNode(DataReference dataRef) {
        Node node = new Node();
        // If openRaw returns null, the result is a definition with an empty root, not null.
        node.mName = dataRef.getUrl();
        InputStream in = dataRef.openRaw();

        try {
            if (null != in) {
                InputStreamReader reader = new InputStreamReader(in);
                BufferedReader in2 = new BufferedReader(reader, 8192);
                PushbackReader r = new PushbackReader(in2);
                try {
                    readNode(node, r);
                } catch (IOException e) {
                    Logger.e("Failed to parse Scenic root file", e);
                    node = null;
                }
            }
        } finally {
            // Closed in every case; only an IOException during parsing makes the method return
            // null.
            dataRef.close();
        }

        if (null != node) {
            return new NodeDef(dataRef, node);
        }

        return null;
    }
}
