/*
 * Reads STL models either from binary data through loadBinary or from ASCII text through
 * parseAscii and load. Each path produces one SurfaceModel of type 33. isAsciiStl peeks at the
 * first five characters and rewinds, so a caller can choose the path before reading. Neither path
 * shares vertices between facets: each facet corner gets its own vertex index. The ASCII path
 * collects vertices, faces, normals and solidName in the public fields, and load moves them into
 * the model.
 */
import java.awt.Color;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Vector;

public final class StlReader extends ModelLoader {
   public int vertexCount = 0;
   public int faceCount = 0;
   public int normalCount = 0;
   public Vector vertices;
   public int defaultIndex = -1;
   public Vector faces;
   public Vector normals;
   public String solidName;

   /**
    * Assembles four bytes starting at offset, least significant first, into the bits of an IEEE
    * float. Example: bytes 00 00 80 3F give bits 0x3F800000, which is 1.0f. Four bytes must exist
    * after offset.
    */
   public static float readFloatLe(byte[] bytes, int offset) {
      int bits = 0;
      int index = 0;

      for(int shift = 0; shift < 32; shift += 8) {
         bits = (int)((long)bits | (long)(bytes[offset + index++] & 255) << shift);
      }

      return Float.intBitsToFloat(bits);
   }

   /**
    * Returns a one-element array, or null after printing the stack trace if any exception occurs.
    * The layout read is an 80-byte header, a four-byte facet count, then fixed 50-byte facet
    * records.
    */
   public SurfaceModel[] loadBinary(DataInputStream input) {
      SurfaceModel[] models = null;

      try {
         DataInputStream stream = input;
         byte[] header = new byte[80];
         stream.read(header);
         models = new SurfaceModel[1];
         models[0] = new SurfaceModel();
         SurfaceModel model = models[0];
         model.setType(33);
         // a header starting with "COLOR=" carries the RGB color of the whole model
         boolean hasColor = header[0] == 67;
         hasColor &= header[1] == 79;
         hasColor &= header[2] == 76;
         hasColor &= header[3] == 79;
         hasColor &= header[4] == 82;
         hasColor &= header[5] == 61;
         if (hasColor) {
            // Adding 256 before the modulo turns a signed byte into 0 to 255; for example, -1
            // becomes 255.
            int red = (header[6] + 256) % 256;
            int green = (header[7] + 256) % 256;
            int blue = (header[8] + 256) % 256;
            Color color = new Color(red, green, blue);
            model.setGlobalElementColor(color);
         }

         // facet count, little-endian
         int[] countBytes = new int[4];

         // Storing the bytes in reverse puts the first, least significant byte last; for example,
         // bytes 02 01 00 00 give 258.
         for(int i = 0; i < 4; ++i) {
            countBytes[3 - i] = stream.read();
         }

         int numFacets = (countBytes[0] << 24) + (countBytes[1] << 16) + (countBytes[2] << 8) + countBytes[3];
         byte[] record = new byte[50];
         ByteArrayOutputStream facetData = new ByteArrayOutputStream();
         int facetsRead = 0;

         // A truncated file stops at the last whole record, and numFacets is lowered to match, so
         // a short file still loads.
         while(facetsRead < numFacets) {
            try {
               stream.readFully(record);
            } catch (EOFException e) {
               break;
            }

            facetData.write(record, 0, record.length);
            ++facetsRead;
         }

         numFacets = facetsRead;
         byte[] facetBytes = facetData.toByteArray();
         model.setPointCount(numFacets * 3);
         model.setFaceCount(numFacets);
         model.ensureFaceNormals();
         PdVector[] modelVertices = model.getPoints();
         IntVector[] modelFaces = model.getFaces();
         PdVector[] faceNormals = model.getFaceNormals();
         int vertexIndex = 0;

         // each record holds a normal and three vertices as little-endian floats
         for(int facet = 0; facet < numFacets; ++facet) {
            // Only the first 48 bytes of each record are read as twelve floats; the last two bytes
            // are ignored.
            int offset = facet * record.length;
            float nx = readFloatLe(facetBytes, offset);
            offset += 4;
            float ny = readFloatLe(facetBytes, offset);
            offset += 4;
            float nz = readFloatLe(facetBytes, offset);
            offset += 4;
            faceNormals[facet].data[0] = nx;
            faceNormals[facet].data[1] = ny;
            faceNormals[facet].data[2] = nz;
            modelFaces[facet] = new IntVector(3);

            for(int corner = 0; corner < 3; ++corner) {
               float x = readFloatLe(facetBytes, offset);
               offset += 4;
               float y = readFloatLe(facetBytes, offset);
               offset += 4;
               float z = readFloatLe(facetBytes, offset);
               offset += 4;
               modelVertices[vertexIndex].data[0] = x;
               modelVertices[vertexIndex].data[1] = y;
               modelVertices[vertexIndex].data[2] = z;
               // The corners of facet f get vertex indices 3f, 3f+1 and 3f+2.
               modelFaces[facet].data[corner] = vertexIndex;
               ++vertexIndex;
            }
         }

         // With no facets there is no point to take the dimension from, so 3 is used.
         if (numFacets > 0) {
            model.setDimension(model.getPoint(0).size());
         } else {
            model.setDimension(3);
         }

         model.setHasFaceNormals(true);
         model.setFaceNormals(faceNormals);
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }

      return models;
   }

   /**
    * Peeks at five characters and resets the reader so the caller reads from the start again; the
    * reader must support mark. Returns true when those characters equal solid, ignoring case.
    */
   public static boolean isAsciiStl(BufferedReader reader) throws IOException {
      char[] start = new char[5];
      reader.mark(5);
      reader.read(start);
      reader.reset();
      String text = new String(start);
      boolean ascii = text.equalsIgnoreCase("solid");
      return ascii;
   }

   /**
    * Returns true on reaching end of input and false on any IOException, which includes an unknown
    * keyword, a non-word token, or a facet closed with no vertices. inFacet and inLoop form a
    * small state machine. facet opens a facet, outer or loop open the vertex loop, and vertex
    * lines add points. endloop closes the loop, and endfacet turns the collected vertices into a
    * face.
    */
   public boolean parseAscii(BufferedReader reader) {
      int[] faceVertices = new int[200];
      this.vertices = new Vector();
      this.faces = new Vector();
      this.normals = new Vector();
      StreamTokenizer tokenizer = new StreamTokenizer(reader);
      tokenizer.eolIsSignificant(true);
      // Slash is made ordinary so it no longer starts a comment.
      tokenizer.ordinaryChars(47, 47);
      tokenizer.ordinaryChars(95, 95);
      // Resetting these characters to ordinary first clears their number attribute. After the
      // wordChars calls below, digits, signs and points then form word tokens, and every number
      // arrives as a string in sval.
      tokenizer.ordinaryChar(45);
      tokenizer.ordinaryChar(43);
      tokenizer.ordinaryChar(46);
      tokenizer.ordinaryChars(48, 48);
      tokenizer.ordinaryChars(49, 57);
      // These characters join words, so names and numbers containing them stay single tokens.
      tokenizer.wordChars(94, 94);
      tokenizer.wordChars(38, 38);
      tokenizer.wordChars(36, 36);
      tokenizer.wordChars(40, 40);
      tokenizer.wordChars(41, 41);
      tokenizer.wordChars(126, 126);
      tokenizer.wordChars(64, 64);
      tokenizer.wordChars(45, 45);
      tokenizer.wordChars(43, 43);
      tokenizer.wordChars(42, 42);
      tokenizer.wordChars(48, 48);
      tokenizer.wordChars(49, 57);
      tokenizer.wordChars(46, 46);
      tokenizer.wordChars(44, 44);
      tokenizer.wordChars(59, 59);
      tokenizer.wordChars(95, 95);
      tokenizer.wordChars(58, 58);
      tokenizer.wordChars(95, 95);
      // Hash starts a comment that runs to the end of the line.
      tokenizer.commentChar(35);
      this.vertexCount = 0;
      this.normalCount = 0;
      this.faceCount = 0;
      boolean inFacet = false;
      boolean inLoop = false;
      int numFaceVertices = 0;

      boolean result;
      try {
         while(true) {
            int token = tokenizer.nextToken();
            switch(token) {
            case -3:
               if (inLoop && "vertex".equals(tokenizer.sval)) {
                  PdVector vertex = new PdVector(3);

                  for(int i = 0; i < 3; ++i) {
                     token = tokenizer.nextToken();
                     // The three tokens after vertex are parsed as coordinates, and the new
                     // vertex's index is appended to the current face.
                     vertex.data[i] = DoubleSlider.parseDoubleSafe(tokenizer.sval);
                  }

                  this.vertices.addElement(vertex);
                  ++this.vertexCount;
                  faceVertices[numFaceVertices++] = this.vertexCount - 1;
                  break;
               }

               if (inFacet && "normal".equals(tokenizer.sval)) {
                  PdVector normal = new PdVector(3);

                  for(int i = 0; i < 3; ++i) {
                     token = tokenizer.nextToken();
                     normal.data[i] = DoubleSlider.parseDoubleSafe(tokenizer.sval);
                  }

                  // Normals are normalized on reading and match facets only by order.
                  normal.normalize();
                  this.normals.addElement(normal);
                  ++this.normalCount;
                  break;
               }

               if (!inFacet && "facet".equals(tokenizer.sval)) {
                  inFacet = true;
                  break;
               }

               if (inFacet && "endfacet".equals(tokenizer.sval)) {
                  inFacet = false;
                  if (numFaceVertices > 0) {
                     ++this.faceCount;
                     IntVector face = new IntVector(numFaceVertices);
                     face.copyFromArray(faceVertices, numFaceVertices);
                     numFaceVertices = 0;
                     this.faces.addElement(face);
                     break;
                  }

                  throw new IOException("face with no vertex");
               }

               if (inFacet && "outer".equals(tokenizer.sval)) {
                  inLoop = true;
                  break;
               }

               if (inFacet && "loop".equals(tokenizer.sval)) {
                  inLoop = true;
                  break;
               }

               if (inFacet && "endloop".equals(tokenizer.sval)) {
                  inLoop = false;
                  break;
               }

               if ("solid".equals(tokenizer.sval)) {
                  this.solidName = "";
                  // If the line ends right after solid, the name stays empty. Otherwise the first
                  // word is read while spaces are still whitespace. Example: 'solid my part' gives
                  // 'my', then ' part', and the name 'my part'.
                  token = tokenizer.nextToken();
                  if (token == 10) {
                     break;
                  }

                  // the rest of the line, spaces included, is the name
                  tokenizer.ordinaryChar(32);
                  tokenizer.wordChars(32, 32);

                  while(true) {
                     if (tokenizer.sval != null) {
                        this.solidName = this.solidName + tokenizer.sval;
                     } else if (tokenizer.ttype == 92) {
                        this.solidName = this.solidName + "\\";
                     }

                     token = tokenizer.nextToken();
                     if (token == 10 || token == -1) {
                        // Spaces become whitespace again before the facet records are read.
                        tokenizer.whitespaceChars(32, 32);
                        break;
                     }
                  }

                  break;
               }

               // endsolid and end lines are skipped to the end of the line, whatever follows them.
               if ("endsolid".equals(tokenizer.sval)) {
                  while(true) {
                     token = tokenizer.nextToken();
                     if (token == 10) {
                        break;
                     }

                     if (token == -1) {
                        break;
                     }
                  }

                  break;
               }

               if ("end".equals(tokenizer.sval)) {
                  while(true) {
                     token = tokenizer.nextToken();
                     if (token == 10) {
                        break;
                     }

                     if (token == -1) {
                        break;
                     }
                  }

                  break;
               }

               // Any other word, or a known word in the wrong state such as vertex outside a loop,
               // fails the parse.
               throw new IOException("Unknown token = " + tokenizer.sval);
            case -1:
               return true;
            case 10:
               break;
            default:
               throw new IOException("unknown token type = " + tokenizer.ttype);
            }
         }
      } catch (IOException e) {
         result = false;
      }

      return result;
   }

   /**
    * Returns null for a null reader or a failed parse. Otherwise the collected lists are copied
    * into arrays for the model and then released.
    */
   public SurfaceModel[] load(BufferedReader reader) {
      if (reader == null) {
         return null;
      } else {
         boolean parsed = this.parseAscii(reader);
         if (!parsed) {
            return null;
         } else {
            SurfaceModel model = new SurfaceModel();
            if (!StringUtil.isEmpty(this.solidName)) {
               model.setName(this.solidName);
            }

            model.setType(33);
            if (this.vertexCount > 0) {
               model.setDimension(((PdVector)this.vertices.elementAt(0)).size());
               model.setPointCount(this.vertexCount);
               PdVector[] vertexArray = new PdVector[this.vertexCount];
               this.vertices.copyInto(vertexArray);
               model.setPoints(vertexArray);
               this.vertices = null;
            }

            if (this.faceCount > 0) {
               model.setFixedSides(this.defaultIndex);
               model.setFaceCount(this.faceCount);
               IntVector[] faceArray = new IntVector[this.faceCount];
               this.faces.copyInto(faceArray);
               model.setFaces(faceArray);
               this.faces = null;
            }

            // Face normals are attached only when there is exactly one per face.
            if (this.faceCount > 0 && this.normalCount == this.faceCount) {
               PdVector[] normalArray = new PdVector[this.faceCount];
               this.normals.copyInto(normalArray);
               model.setFaceNormals(normalArray);
               this.normals = null;
            }

            // These match the flags ObjReader.applyDrawMode sets for type 33.
            model.setUseShadow(true);
            model.setEnabled(true);
            return new SurfaceModel[]{model};
         }
      }
   }
}
