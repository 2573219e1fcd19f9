/*
 * Reads Wavefront-style OBJ text into one SurfaceModel in two stages. parseAscii tokenizes the
 * input line by line and dispatches on each line's leading keyword. It fills the public counters
 * and Vectors with vertices, colors, normals, texture coordinates, vd data vectors, faces,
 * polylines, line colors and material ids. load runs parseAscii, picks the model type, copies each
 * collected list into the model and then nulls that list. It finishes with applyDrawMode. The
 * NamedObject flags change what parseAscii keeps, so they must be set before load is called.
 */
import java.awt.Color;
import java.io.BufferedReader;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Vector;

public final class ObjReader extends ModelLoader {
   /**
    * Nothing in parseAscii sets this; it must be true before load for vd data vectors to become
    * per-vertex fields.
    */
   public boolean hasExtraData = false;
   public int vertexCount = 0;
   /**
    * Counts colors from both six-value v lines and vc lines, so one vertex can contribute more
    * than one color.
    */
   public int colorCount = 0;
   public int normalCount = 0;
   public int textureCount = 0;
   public int extraCount = 0;
   public int lineCount = 0;
   public int faceCount = 0;
   public int materialCount = 0;
   public Vector vertices;
   public Vector colors;
   public Vector normals;
   /**
    * Gets an entry only for faces that carry normal indices, so its positions need not match face
    * numbers.
    */
   public Vector normalIndices;
   public Vector textureCoords;
   public Vector textureIndices;
   public Vector dataVectors;
   public int[] materialIds;
   /**
    * Passed unchanged to setFixedSides in load; parseAscii never changes it.
    */
   public int defaultIndex = -1;
   public Vector faces;
   public int defaultLineIndex = -1;
   public Vector lines;
   public Vector lineColors;
   /**
    * Entry k holds the number of l lines read before color k was set. After parsing, the entry
    * after the last color holds the total line count, so color k covers lines from entry k up to
    * entry k+1.
    */
   public IntVector lineColorRanges;

   /**
    * Returns true when the input ends normally. Returns false on any exception, which includes a
    * record with more values than its scratch array holds (more than 200 corners, six v values,
    * three vc or lc values, four vn, vt or vd values). It also returns false on a line starting
    * with a number or symbol instead of a keyword. The result lists are recreated on each call.
    */
   public boolean parseAscii(BufferedReader reader) {
      int[] rgb = new int[3];
      float[] colorValues = new float[3];
      double[] coords = new double[4];
      double[] normal = new double[4];
      double[] texCoords = new double[4];
      double[] data = new double[4];
      // Scratch buffers for one record; l records reuse the face texture and normal arrays for
      // their ignored parts.
      int[] faceVertexIndices = new int[200];
      int[] faceNormalIndices = new int[200];
      int[] faceTextureIndices = new int[200];
      int[] lineVertexIndices = new int[200];
      this.vertices = new Vector();
      this.colors = new Vector();
      this.normals = new Vector();
      this.normalIndices = new Vector();
      this.textureCoords = new Vector();
      this.textureIndices = new Vector();
      this.dataVectors = new Vector();
      this.faces = new Vector();
      new Vector();
      this.lines = new Vector();
      this.lineColors = new Vector();
      this.lineColorRanges = new IntVector();
      StreamTokenizer tokenizer = new StreamTokenizer(reader);
      // End of line comes back as token 10, which ends each record.
      tokenizer.eolIsSignificant(true);
      tokenizer.parseNumbers();
      // Slash is a comment character in a default StreamTokenizer; making it ordinary returns it
      // as its own token (47) so the v/vt/vn separators can be seen.
      tokenizer.ordinaryChars(47, 47);
      // Hash and dollar start comments that run to the end of the line.
      tokenizer.commentChar(35);
      tokenizer.commentChar(36);
      this.vertexCount = 0;
      this.normalCount = 0;
      this.textureCount = 0;
      this.faceCount = 0;

      try {
         int vertexLines = 0;
         boolean stop = false;

         while(!stop) {
            // Token types are StreamTokenizer's: -3 word, -2 number, -1 end of file, 10 end of
            // line.
            switch(tokenizer.nextToken()) {
            case -3:
               if ("f".equals(tokenizer.sval) || "fo".equals(tokenizer.sval)) {
                  // In vertices-only mode the first face record stops the whole parse, so nothing
                  // after it, vertices included, is read.
                  if (NamedObject.verticesOnly) {
                     stop = true;
                     continue;
                  }

                  // A backslash (92) right after the keyword is skipped together with the token
                  // that follows it. Otherwise the token is pushed back to be read as the first
                  // index.
                  if (tokenizer.nextToken() == 92) {
                     tokenizer.nextToken();
                  } else {
                     tokenizer.pushBack();
                  }

                  // one-based indices in the form v, v/vt, v/vt/vn or v//vn
                  int count = 0;
                  boolean hasNormals = false;
                  boolean hasTextures = false;

                  // Each pass reads one corner: a vertex number, then after a slash an optional
                  // texture number, then after a second slash a normal number. Example: 'f 1/2/3
                  // 4//6' gives vertex indices 0 and 3, texture index 1 for the first corner and
                  // normal indices 2 and 5. A malformed corner ends the loop before count is
                  // raised.
                  while(tokenizer.nextToken() == -2) {
                     faceVertexIndices[count] = (int)tokenizer.nval - 1;
                     tokenizer.nextToken();
                     if (tokenizer.ttype == 47) {
                        if (tokenizer.nextToken() == -2) {
                           hasTextures = true;
                           faceTextureIndices[count] = (int)tokenizer.nval - 1;
                           tokenizer.nextToken();
                           if (tokenizer.ttype == 47) {
                              if (tokenizer.nextToken() != -2) {
                                 break;
                              }

                              hasNormals = true;
                              faceNormalIndices[count] = (int)tokenizer.nval - 1;
                           } else {
                              // No second slash, so the token belongs to the next corner or ends
                              // the line.
                              tokenizer.pushBack();
                           }
                        } else {
                           if (tokenizer.ttype != 47 || tokenizer.nextToken() != -2) {
                              break;
                           }

                           hasNormals = true;
                           faceNormalIndices[count] = (int)tokenizer.nval - 1;
                        }
                     } else {
                        // No slash, so the token is given back for the loop condition to test.
                        tokenizer.pushBack();
                     }

                     ++count;
                  }

                  if (count > 0) {
                     IntVector face = new IntVector(count);
                     face.copyFromArray(faceVertexIndices, count);
                     this.faces.addElement(face);
                     if (hasTextures && !NamedObject.skipTextureIndices) {
                        IntVector textureFace = new IntVector(count);
                        textureFace.copyFromArray(faceTextureIndices, count);
                        this.textureIndices.addElement(textureFace);
                     } else {
                        // one entry per face, so that the entries are read by face number
                        this.textureIndices.addElement(null);
                     }

                     if (hasNormals && !NamedObject.skipNormalIndices) {
                        IntVector normalFace = new IntVector(count);
                        normalFace.copyFromArray(faceNormalIndices, count);
                        this.normalIndices.addElement(normalFace);
                     }

                     ++this.faceCount;
                  }

                  // Skips whatever remains of the record, including the token that ended the
                  // corner loop, up to the end of the line.
                  while(tokenizer.ttype != 10 && tokenizer.ttype != -1) {
                     tokenizer.nextToken();
                  }
               } else if ("v".equals(tokenizer.sval)) {
                  int count = 0;

                  while(tokenizer.nextToken() == -2) {
                     // The first three numbers are coordinates, read through readNumber after
                     // pushing the token back; numbers four to six are taken as integer RGB
                     // values.
                     if (count < 3) {
                        tokenizer.pushBack();
                        coords[count] = DoubleSlider.readNumber(tokenizer);
                     } else {
                        rgb[count - 3] = (int)tokenizer.nval;
                     }

                     ++count;
                  }

                  ++vertexLines;
                  // optionally keep only every hundredth vertex
                  if (NamedObject.sampleVertices && vertexLines % 100 != 1) {
                     continue;
                  }

                  if (count > 0) {
                     ++this.vertexCount;
                     PdVector vertex = new PdVector(Math.min(3, count));
                     vertex.copyFrom(coords, count);
                     this.vertices.addElement(vertex);
                     // Exactly six values give a vertex color; new Color(int,int,int) throws for
                     // values outside 0 to 255, which makes the parse fail.
                     if (count == 6) {
                        Color vertexColor = new Color(rgb[0], rgb[1], rgb[2]);
                        this.colors.addElement(vertexColor);
                        ++this.colorCount;
                     }
                  }
               } else if ("vc".equals(tokenizer.sval)) {
                  int count = 0;

                  // The numbers are read before the skip flag is checked, so the tokenizer has
                  // already consumed the end of the line when the record is dropped.
                  while(tokenizer.nextToken() == -2) {
                     tokenizer.pushBack();
                     colorValues[count] = (float)DoubleSlider.readNumber(tokenizer);
                     ++count;
                  }

                  if (NamedObject.skipVertexColors) {
                     continue;
                  }

                  // Only three values make a color; the float Color constructor needs each in 0 to
                  // 1, else the parse fails.
                  if (count == 3) {
                     Color vertexColor = new Color(colorValues[0], colorValues[1], colorValues[2]);
                     this.colors.addElement(vertexColor);
                     ++this.colorCount;
                  }
               } else if ("vn".equals(tokenizer.sval)) {
                  int count = 0;

                  while(tokenizer.nextToken() == -2) {
                     tokenizer.pushBack();
                     normal[count] = DoubleSlider.readNumber(tokenizer);
                     ++count;
                  }

                  if (NamedObject.skipVertexNormals) {
                     continue;
                  }

                  if (count > 0) {
                     PdVector vertexNormal = new PdVector(count);
                     vertexNormal.copyFrom(normal, count);
                     this.normals.addElement(vertexNormal);
                     ++this.normalCount;
                  }
               } else if ("vt".equals(tokenizer.sval)) {
                  int count = 0;

                  while(tokenizer.nextToken() == -2) {
                     tokenizer.pushBack();
                     texCoords[count++] = DoubleSlider.readNumber(tokenizer);
                  }

                  if (NamedObject.skipTextureCoords) {
                     continue;
                  }

                  if (count > 0) {
                     PdVector textureCoord = new PdVector(count);
                     textureCoord.copyFrom(texCoords, count);
                     this.textureCoords.addElement(textureCoord);
                     ++this.textureCount;
                  }
               } else if ("vd".equals(tokenizer.sval)) {
                  int count = 0;

                  while(tokenizer.nextToken() == -2) {
                     tokenizer.pushBack();
                     data[count++] = DoubleSlider.readNumber(tokenizer);
                  }

                  // vd lines are kept whatever the flags; load uses them only when hasExtraData is
                  // set.
                  if (count > 0) {
                     PdVector dataVector = new PdVector(count);
                     dataVector.copyFrom(data, count);
                     this.dataVectors.addElement(dataVector);
                     ++this.extraCount;
                  }
               } else if ("l".equals(tokenizer.sval) || "lo".equals(tokenizer.sval)) {
                  // As with faces, a line record in vertices-only mode stops parsing.
                  if (NamedObject.verticesOnly) {
                     stop = true;
                     continue;
                  }

                  int count = 0;

                  // Corners are parsed like face corners, but only the vertex indices are stored;
                  // texture and normal parts only overwrite the face scratch arrays.
                  while(tokenizer.nextToken() == -2) {
                     lineVertexIndices[count] = (int)tokenizer.nval - 1;
                     tokenizer.nextToken();
                     if (tokenizer.ttype == 47) {
                        if (tokenizer.nextToken() == -2) {
                           faceTextureIndices[count] = (int)tokenizer.nval - 1;
                           tokenizer.nextToken();
                           if (tokenizer.ttype == 47) {
                              if (tokenizer.nextToken() != -2) {
                                 break;
                              }

                              faceNormalIndices[count] = (int)tokenizer.nval - 1;
                           } else {
                              tokenizer.pushBack();
                           }
                        } else {
                           if (tokenizer.ttype != 47 || tokenizer.nextToken() != -2) {
                              break;
                           }

                           faceNormalIndices[count] = (int)tokenizer.nval - 1;
                        }
                     } else {
                        tokenizer.pushBack();
                     }

                     ++count;
                  }

                  if (count > 0) {
                     ++this.lineCount;
                     IntVector line = new IntVector(count);
                     line.copyFromArray(lineVertexIndices, count);
                     this.lines.addElement(line);
                  }

                  while(tokenizer.ttype != 10 && tokenizer.ttype != -1) {
                     tokenizer.nextToken();
                  }
               } else if ("lc".equals(tokenizer.sval)) {
                  if (NamedObject.verticesOnly) {
                     continue;
                  }

                  int count = 0;

                  while(tokenizer.nextToken() == -2) {
                     tokenizer.pushBack();
                     colorValues[count] = (float)DoubleSlider.readNumber(tokenizer);
                     ++count;
                  }

                  if (count == 3) {
                     Color lineColor = new Color(colorValues[0], colorValues[1], colorValues[2]);
                     // Keeps room for this entry and the closing one written after parsing,
                     // growing by a thousand entries at a time.
                     if (this.lineColorRanges.size() <= this.lineColors.size() + 1) {
                        this.lineColorRanges.ensureSize(this.lineColors.size() + 1000);
                     }

                     // a line color applies from the current line on
                     this.lineColorRanges.setAt(this.lineColors.size(), this.lineCount);
                     this.lineColors.addElement(lineColor);
                  }
               } else if ("mt".equals(tokenizer.sval)) {
                  // Each mt line replaces earlier material ids; more than five numbers overflow
                  // the array and fail the parse.
                  this.materialCount = 0;
                  this.materialIds = new int[5];

                  while(tokenizer.nextToken() == -2) {
                     this.materialIds[this.materialCount] = (int)tokenizer.nval;
                     ++this.materialCount;
                  }
               } else if ("g".equals(tokenizer.sval)) {
                  // groups are ignored
               }

               // Every word record, known or not, ends by skipping to the end of its line, so
               // unknown keywords are ignored.
               while(tokenizer.ttype != 10 && tokenizer.ttype != -1) {
                  tokenizer.nextToken();
               }
               continue;
            case -1:
               // End of input leaves the switch, and the break after it ends the loop.
               break;
            case 10:
               // Blank lines and line ends between records are skipped.
               continue;
            default:
               // A record that starts with a number or a symbol rejects the whole input.
               return false;
            }

            break;
         }
      } catch (Exception e) {
         return false;
      }

      // Closes the last color's range with the total line count so load knows where it ends.
      if (this.lineColorRanges.size() > 0) {
         this.lineColorRanges.setAt(this.lineColors.size(), this.lineCount);
      }

      return true;
   }

   /**
    * Sets display flags by model type. Type 30 closes curves; 32 also closes surfaces and turns
    * shadows on; 33 turns shadows off and enables the model. Other types are left as they are.
    */
   public static void applyDrawMode(SurfaceModel model) {
      switch (model.getType()) {
         case 30:
            model.setClosedCurve(true);
            break;
         case 32:
            model.setClosedCurve(true);
            model.setClosedSurface(true);
            model.setUseShadow(true);
            break;
         case 33:
            model.setUseShadow(false);
            model.setEnabled(true);
            break;
         default:
            break;
      }
   }

   /**
    * Returns null for a null reader or a failed parse, otherwise a one-element array. Each
    * collected list is copied into the model and then set to null, so the reader keeps no
    * reference to the handed-over data.
    */
   public SurfaceModel[] load(BufferedReader reader) {
      if (reader == null) {
         return null;
      } else {
         long parseTime = 0L;
         long buildTime = 0L;
         if (SystemMonitor.timingEnabled) {
            parseTime = SystemMonitor.elapsedSinceStart();
         }

         boolean parsed = this.parseAscii(reader);
         if (SystemMonitor.timingEnabled) {
            parseTime = SystemMonitor.elapsedSinceStart() - parseTime;
         }

         if (!parsed) {
            return null;
         } else {
            if (SystemMonitor.timingEnabled) {
               SystemMonitor.elapsedSinceStart();
            }

            SurfaceModel model = new SurfaceModel();
            // An mt record whose first id is 1 selects the type from the second id; for example,
            // 'mt 1 2' gives type 33. Otherwise faces take precedence over lines, and lines over
            // plain points.
            if (this.materialCount > 0 && this.materialIds[0] == 1) {
               switch (this.materialIds[1]) {
                  case 1:
                     model.setType(32);
                     break;
                  case 2:
                     model.setType(33);
                     break;
                  case 3:
                     model.setType(34);
                     break;
                  default:
                     model.setType(30);
               }
            } else {
               if (this.faceCount > 0) {
                  model.setType(33);
               } else if (this.lineCount > 0) {
                  model.setType(32);
               } else {
                  model.setType(30);
               }

            }

            if (this.vertexCount > 0) {
               // The dimension comes from the first kept vertex, which holds up to three
               // coordinates.
               model.setDimension(((PdVector)this.vertices.elementAt(0)).size());
               model.setPointCount(this.vertexCount);
               PdVector[] vertexArray = new PdVector[this.vertexCount];
               int index = 0;

               for(Enumeration e = this.vertices.elements(); e.hasMoreElements(); vertexArray[index++] = (PdVector)e.nextElement()) {
               }

               model.setPoints(vertexArray);
               this.vertices = null;
            }

            Enumeration elements;
            // Colors are applied only when there is exactly one per kept vertex. With sampling, vc
            // lines or partly colored vertices the counts can differ, and then no colors are set.
            if (this.colorCount > 0 && this.colorCount == this.vertexCount) {
               Color[] colorArray = new Color[this.colorCount];
               int index = 0;

               for(elements = this.colors.elements(); elements.hasMoreElements(); colorArray[index++] = (Color)elements.nextElement()) {
               }

               model.setPointColors(colorArray);
               model.setShowVertexColors(true);
               model.setSnapToPoints(true);
               model.setGridSnap(true);
               model.setLocked(true);
               this.colors = null;
            }

            // Normals likewise need one per kept vertex; the per-face normal indices are not used
            // here.
            if (this.normalCount > 0 && this.normalCount == this.vertexCount) {
               PdVector[] normalArray = new PdVector[this.normalCount];
               int index = 0;

               for(elements = this.normals.elements(); elements.hasMoreElements(); normalArray[index++] = (PdVector)elements.nextElement()) {
               }

               model.setNormals(normalArray);
               this.normals = null;
            }

            if (this.hasExtraData && this.extraCount > 0) {
               // one vector field per block of vertexCount data vectors
               if (this.extraCount % this.vertexCount == 0) {
                  // Example: 4 vertices and 8 data vectors give 2 fields, vectors 0 to 3 for field
                  // 0 and 4 to 7 for field 1. The single enumeration runs across all fields, so
                  // they must be filled in order. A count that is not a multiple of vertexCount
                  // sets no fields.
                  int fieldCount = this.extraCount / this.vertexCount;
                  model.setCurveCount(fieldCount);
                  elements = this.dataVectors.elements();

                  for(int field = 0; field < fieldCount; ++field) {
                     PdVector first = (PdVector)this.dataVectors.elementAt(field * this.vertexCount);
                     model.setCurveDegree(field, this.vertexCount, first.size());
                     PdVector[] fieldVectors = model.getCurveControlPoints(field);
                     int index = 0;

                     for(int i = 0; i < this.vertexCount; ++i) {
                        fieldVectors[index++] = (PdVector)elements.nextElement();
                     }
                  }
               }

               this.dataVectors = null;
            }

            if (this.faceCount > 0) {
               model.setFixedSides(this.defaultIndex);
               model.setFaceCount(this.faceCount);
               IntVector[] faceArray = new IntVector[this.faceCount];
               int index = 0;

               for(elements = this.faces.elements(); elements.hasMoreElements(); faceArray[index++] = (IntVector)elements.nextElement()) {
               }

               model.setFaces(faceArray);
               this.faces = null;
            }

            // Texture coordinates are copied corner by corner from each face's texture index list
            // into the per-corner vectors obtained from getFaceVertexNormals; faces with a null
            // entry are skipped.
            if (this.textureCount > 0) {
               model.setUvDimension(3);
               model.ensureFaceVertexNormals();
               PdVector[][] faceTextures = model.getFaceVertexNormals();
               IntVector[] modelFaces = model.getFaces();

               for(int face = 0; face < this.faceCount; ++face) {
                  int size = modelFaces[face].size();
                  Object entry = this.textureIndices.elementAt(face);
                  if (entry != null) {
                     IntVector indices = (IntVector)entry;

                     for(int corner = 0; corner < size; ++corner) {
                        // indices.get(corner) is already zero-based, converted in parseAscii.
                        faceTextures[face][corner].copyFrom((PdVector)this.textureCoords.elementAt(indices.get(corner)));
                     }
                  }
               }

               // The texture image path is built from AppConfig, not from the file.
               model.setTextureImage(AppConfig.getCodeBase() + AppConfig.getLogoPath());
               model.setOffsetY(0);
               model.setOffsetX(0);
               model.setAntialias(true);
               this.textureCoords = null;
               this.textureIndices = null;
            }

            if (this.lineCount > 0) {
               model.setPolygonSides(this.defaultLineIndex);
               model.setPolygonCount(this.lineCount);
               IntVector[] lineArray = new IntVector[this.lineCount];
               int index = 0;

               for(elements = this.lines.elements(); elements.hasMoreElements(); lineArray[index++] = (IntVector)elements.nextElement()) {
               }

               model.setPolygons(lineArray);
               this.lines = null;
            }

            // Builds one color per l line from the ranges recorded in parseAscii.
            if (this.lineColors != null && this.lineColors.size() > 0) {
               model.ensureSampleVertexColors();
               Color[] colorArray = new Color[this.lineCount];
               int range = 0;
               Color lineColor = (Color)this.lineColors.firstElement();

               int line;
               // Lines read before the first lc record take the first color.
               for(line = 0; line < this.lineColorRanges.get(0); ++line) {
                  colorArray[line] = lineColor;
               }

               // Color k fills lines from range k up to range k+1, the last range being the total
               // line count.
               for(elements = this.lineColors.elements(); elements.hasMoreElements(); ++range) {
                  lineColor = (Color)elements.nextElement();
                  line = this.lineColorRanges.get(range);

                  for(int end = this.lineColorRanges.get(range + 1); line < end; ++line) {
                     colorArray[line] = lineColor;
                  }
               }

               model.setPolygonColors(colorArray);
               model.setRenderPoints(true);
               this.lineColors = null;
               this.lineColorRanges = null;
            }

            // Draw-mode flags are applied last, once the type is final.
            applyDrawMode(model);
            if (SystemMonitor.timingEnabled) {
               long totalTime = SystemMonitor.elapsedSinceStart() - parseTime;
            }

            return new SurfaceModel[]{model};
         }
      }
   }
}
