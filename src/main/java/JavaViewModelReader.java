/*
 * Reads an XML geometry document into SurfaceModel objects. load gets a NodeReader from
 * GeometryUtil.readXmlDocument and hands it to parseGeometries, which checks the root element and
 * derives a file version from a meta generator tag. It then builds one SurfaceModel per geometry
 * child of the geometries element. Each geometry's material, pointSet, polygon, lineSet, faceSet,
 * tetraSet, vectorField, center and transform sections are read in that fixed order into setters
 * on the same model; parseShowFlag and parseLabelAttributes turn attribute strings into flags and
 * integer style vectors. The fileVersion field is state shared by these methods:
 * parseLabelAttributes and several sections consult it for older files, so the meta tags are read
 * before any geometry.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.io.BufferedReader;

/**
 * One instance keeps fileVersion between calls. Only a matching generator tag overwrites it, so a
 * file without one is read with whatever value the instance already holds.
 */
public final class JavaViewModelReader extends ModelLoader {
	
	/**
	 * Version of the file being read, built as major * 100000 + minor * 1000 + patch from the
	 * generator tag. A version of 2.99.30 gives 299030. Comparisons such as fileVersion < 280000
	 * gate the handling of older files below.
	 */
	public int fileVersion;

	public JavaViewModelReader() {
		// Starting at Integer.MAX_VALUE makes a file without a generator tag count as newer than
		// every threshold. The < 280000 and < 361000 tests are false for it, and it falls outside
		// the 221000 to 299030 window.
		fileVersion = Integer.MAX_VALUE;
	}

	/**
	 * Builds one row per child named childName by splitting that child's text on spaces; a child
	 * whose text is "1.5 2 0" gives the row {"1.5", "2", "0"}. Returns null when no such child
	 * exists. A child with null text leaves its row null, so callers check a row before use, as
	 * parseGeometries does with labels[0]. The attrs argument is not read here.
	 */
	public static String[][] parseStringRows(TreeNode2 node, String childName,
			String[] attrs) {
		TreeNode2[] children = NodeReader.getChildren(node, childName);
		if (children == null || children.length == 0)
			return null;
		String[][] result = new String[children.length][];
		for (int i = 0; i < children.length; ++i) {
			String text = children[i].getText();
			if (text == null)
				continue;
			String[] parts = StringUtil.splitString(text, ' ');
			result[i] = new String[parts.length];
			for (int j = 0; j < parts.length; ++j)
				result[i][j] = parts[j];
		}
		return result;
	}

	/**
	 * Encodes a labelAtt node as an eight-slot IntVector: 0 x offset, 1 y offset, 2 horizontal
	 * alignment, 3 vertical alignment, 4 font kind, 5 visibility, 6 font size, 7 font style.
	 * Callers pass the vector to setStyle and read slots 5, 6 and 7 directly. A null node or a
	 * non-integer offset yields null, and callers then skip the style but still read the label
	 * color. Attribute values that the chains below do not recognise leave their slot unassigned.
	 */
	public IntVector parseLabelAttributes(TreeNode2 node) {
		if (node == null)
			return null;
		IntVector attributes = new IntVector(8);
		// Visibility defaults to shown: only a visible value of hide, in any case, gives 0.
		String str = node.getAttribute("visible");
		if (str != null && "hide".equalsIgnoreCase(str))
			attributes.setAt(5, 0);
		else
			attributes.setAt(5, 1);
		str = node.getAttribute("horAlign");
		// A missing horAlign counts as head (0); center gives 1 and tail gives 2.
		if (str == null || "head".equalsIgnoreCase(str))
			attributes.setAt(2, 0);
		else if ("center".equalsIgnoreCase(str))
			attributes.setAt(2, 1);
		else if ("tail".equalsIgnoreCase(str))
			attributes.setAt(2, 2);
		// bottom maps to 0 and top to 2. A missing value or middle gives 1, and head is treated
		// the same as middle.
		str = node.getAttribute("verAlign");
		if ("bottom".equalsIgnoreCase(str)) {
			attributes.setAt(3, 0);
			// For files whose version lies strictly between 221000 and 299030, this second setAt
			// overwrites the first, so bottom and top swap places. A file of version 250000 stores
			// bottom as 2.
			if (fileVersion > 221000 && fileVersion < 299030)
				attributes.setAt(3, 2);
		} else if (str == null || "middle".equalsIgnoreCase(str))
			attributes.setAt(3, 1);
		else if ("top".equalsIgnoreCase(str)) {
			attributes.setAt(3, 2);
			if (fileVersion > 221000 && fileVersion < 299030)
				attributes.setAt(3, 0);
		} else if ("head".equalsIgnoreCase(str))
			attributes.setAt(3, 1);
		// Font kind: missing or text gives 0, fixed 1, menu 2, header2 3, header4 4; matching
		// ignores case.
		str = node.getAttribute("font");
		if (str == null)
			attributes.setAt(4, 0);
		else if ("text".equalsIgnoreCase(str))
			attributes.setAt(4, 0);
		else if ("fixed".equalsIgnoreCase(str))
			attributes.setAt(4, 1);
		else if ("header2".equalsIgnoreCase(str))
			attributes.setAt(4, 3);
		else if ("header4".equalsIgnoreCase(str))
			attributes.setAt(4, 4);
		else if ("menu".equalsIgnoreCase(str))
			attributes.setAt(4, 2);
		// Offsets come from the text of the xOffset and yOffset children. An absent child leaves
		// its slot as it was. Text that Integer.parseInt rejects discards the whole vector,
		// including the alignment already stored.
		try {
			TreeNode2 offsetNode = NodeReader.findNode(node, "xOffset");
			if (offsetNode != null)
				attributes.setAt(0, Integer.parseInt(offsetNode.getText()));
			offsetNode = NodeReader.findNode(node, "yOffset");
			if (offsetNode != null)
				attributes.setAt(1, Integer.parseInt(offsetNode.getText()));
		} catch (NumberFormatException e) {
			return null;
		}
		// Size and style are filled only when the node names a font. Callers call setFontName,
		// setFontSize and setFontStyle only in that same case, so slots 6 and 7 are always set
		// when they are read.
		str = node.getAttribute("name");
		if (str != null) {
			// Unlike the other attributes, style is matched case-sensitively, so a value of Bold
			// leaves slot 7 unassigned.
			String styleStr = node.getAttribute("style");
			if (styleStr == null)
				attributes.setAt(7, 0);
			else if (styleStr.equals("plain"))
				attributes.setAt(7, 0);
			else if (styleStr.equals("bold"))
				attributes.setAt(7, 1);
			else if (styleStr.equals("italic"))
				attributes.setAt(7, 2);
			else if (styleStr.equals("bold+italic"))
				attributes.setAt(7, 3);

			// The size is read as a double and truncated by the cast, so 10.8 becomes 10; without
			// a size child it is 12.
			if (node.hasChild("size"))
				attributes.setAt(6, (int) NodeReader.getDouble(node, "size"));
			else
				attributes.setAt(6, 12);
		}
		return attributes;
	}

	/**
	 * Maps a show/hide attribute to three states: null gives -1, show in any case gives 1, and
	 * anything else gives 0. Callers test != 0 when a missing attribute should mean on, and == 1
	 * when it should mean off. For a missing attribute, -1 != 0 is true while -1 == 1 is false.
	 */
	public static int parseShowFlag(String str) {
		if (str == null)
			return -1;
		if (str.equalsIgnoreCase("show"))
			return 1;
		return 0;
	}

	/**
	 * Returns null when the root is absent or is not jvx-model, when the geometries element has no
	 * geometry children, and on several malformed sections inside a geometry. A null return
	 * discards every model already built. Integer.parseInt on dim attributes and on version parts
	 * can throw NumberFormatException out to the caller.
	 */
	public SurfaceModel[] parseGeometries(NodeReader reader) {

		TreeNode2 root, node, childNode, childNode2, child2Node, texNode,
				transformNode;
		String treeStr, detailStr, nameStr, version, title, type, metaTag,
				metaName, obj;
		String[] tagAttr;
		int i, j, k, n, n1, DIM;
		root = reader.getRoot();
		if (root == null)
			return null;
		if (root.getName() == null
				|| !root.getName().equalsIgnoreCase("jvx-model"))
			return null;
		// Meta elements are scanned before any geometry so that fileVersion is set when the
		// version-dependent branches below run. With several matching generator tags, the last one
		// wins.
		TreeNode2[] children = NodeReader.getChildren(root, "meta");
		if (children != null && children.length > 0) {
			for (i = 0; i < children.length; ++i) {
				metaTag = children[i].getAttribute("generator");
				if (metaTag != null) {
					// The text after the first dot, which sits in the prefix, is split on dots; a
					// version of 2.99.30 splits into 2, 99 and 30 and gives fileVersion 299030.
					// More than three parts leave fileVersion unchanged.
					if (metaTag.startsWith("JavaView v.")) {
						String[] versionStr = StringUtil.splitString(
								metaTag.substring(metaTag.indexOf(".") + 1),
								'.');
						if (versionStr != null && versionStr.length <= 3) {
							for (k = 0; k < versionStr.length; ++k) {
								// k == 0 assigns rather than adds, which resets any earlier value.
								// The major and minor parts are parsed outside any try, so a
								// non-numeric one throws. A non-numeric patch is skipped and
								// leaves major * 100000 + minor * 1000.
								if (k == 0)
									fileVersion = 100000 * Integer
											.parseInt(versionStr[k]);
								else if (k == 1)
									fileVersion += 1000 * Integer
											.parseInt(versionStr[k]);
								else if (k == 2)
									try {
										fileVersion += Integer
												.parseInt(versionStr[k]);
									} catch (NumberFormatException e) {
									}
							}
						}
					}
				}
				metaTag = children[i].getAttribute("dtd");
				if (metaTag != null) {
					// Each dot-separated part of the dtd attribute is parsed as an integer; a
					// non-numeric part throws NumberFormatException out of this method.
					tagAttr = StringUtil.splitString(metaTag, '.');
					if (tagAttr != null && tagAttr.length > 0) {
						int[] dtdVer = new int[tagAttr.length];
						for (j = 0; j < tagAttr.length; ++j)
							dtdVer[j] = Integer.parseInt(tagAttr[j]);
						int[] vDefaults = AppConfig.getDefaultsFor(11);
						for (j = 0; j < Math.min(1, tagAttr.length); ++j) {
							if (vDefaults[j] != dtdVer[j]) {
								if (vDefaults[j] > dtdVer[j])
									;
								break;
							}
						}
					}
				}
			}
		}
		// Without a version element the models get note 0.0 and tooltip dump. Otherwise they get
		// the element's text and its type attribute, which may be null.
		node = NodeReader.findNode(root, "version");
		if (node == null) {
			version = "0.0";
			type = "dump";
		} else {
			version = node.getText();
			type = node.getAttribute("type");
		}
		title = NodeReader.getValue(root, "title");

		SurfaceModel[] smodels = null;
		SurfaceModel smodel;
		// These attribute names are passed to the readers for points, edges, lines, faces, tetras
		// and field vectors.
		tagAttr = new String[] { "tag", "name", "url", "detail" };
		// When there is no geometries element, smodels stays null and is returned as is at the
		// end.
		TreeNode2 geometriesNode2 = NodeReader.findNode(root, "geometries");
		if (geometriesNode2 != null) {
			children = NodeReader.getChildren(geometriesNode2, "geometry");
			if (children == null || children.length == 0)
				return null;
			smodels = new SurfaceModel[children.length];
			// Each geometry child gets its own model at the same index, so smodels[i] belongs to
			// children[i]. All models share the same note, tooltip and label.
			for (i = 0; i < smodels.length; ++i) {
				smodel = new SurfaceModel();
				smodels[i] = smodel;
				smodel.setNote(version);
				smodel.setTooltip(type);
				smodel.setLabel(title);
				obj = children[i].getAttribute("name");
				if (obj != null)
					smodel.setName(obj);
				// Visible unless the attribute holds something other than show; a missing
				// attribute means visible.
				smodel.setVisible(parseShowFlag(children[i]
						.getAttribute("visible")) != 0);
				// Style index 5 is used for the geometry-level labelAtt. The sections below use 0
				// for points, 2 for polygon edges and lines, 3 for faces and tetras, and 1 for
				// face-set edges. Each section uses the same index for font name, size, style and
				// color.
				IntVector labelAttr = null;
				String[][] labels;
				if (children[i].hasChild("labelAtt")) {
					TreeNode2 labelAtt = children[i]
							.findDescendant("labelAtt");
					labelAttr = parseLabelAttributes(labelAtt);
					if (labelAttr != null) {
						smodel.setStyle(5, labelAttr);
						obj = labelAtt.getAttribute("name");
						if (obj != null) {
							smodel.setFontName(5, obj);
							smodel.setFontSize(5, labelAttr.get(6));
							smodel.setFontStyle(5, labelAttr.get(7));
						}
					}
					// The label color is read even when parseLabelAttributes returned null.
					if (labelAtt.hasChild("color"))
						smodel.setColor(5,
								GeometryUtil.readNamedColor(labelAtt, "color"));
				}
				TreeNode2 materialNode = children[i]
						.findDescendant("material");
				if (materialNode != null) {
					// Only shading=gouraud, in any case, turns dragging on; any other value or a
					// missing one turns it off.
					obj = materialNode.getAttribute("shading");
					if (obj != null && obj.equalsIgnoreCase("gouraud"))
						smodel.setDragging(true);
					else
						smodel.setDragging(false);
					if (materialNode.hasChild("specular")) {
						smodel.setBackground(GeometryUtil.readNamedColor(
								materialNode.findDescendant("specular"),
								"color"));
					}
					// The transparency value is read as a double from the material's transparency
					// child, and that child's visible attribute decides setDrawBorder.
					childNode = materialNode.findDescendant("transparency");
					if (childNode != null) {
						smodel.setTolerance(NodeReader.getDouble(materialNode,
								"transparency"));
						// For a file of version 270000, a missing visible attribute gives n = -1
						// and a border. From 280000 on, the same file needs visible=show to get
						// one.
						n = parseShowFlag(childNode.getAttribute("visible"));
						// old files always show the transparency when set
						if (fileVersion < 280000 && n != 0)
							smodel.setDrawBorder(true);
						else
							smodel.setDrawBorder(n == 1);
					}
				}
				PdVector[] realVs = null;
				PdVector scndVs = null;
				IntVector[] intVs = null;
				Color color;
				// Each section below runs only if present and writes into the same model. setType
				// is called in section order, so the last present of pointSet (30), polygon (31),
				// lineSet (32), faceSet (33) and tetraSet (34) fixes the type.
				childNode = NodeReader.findNode(children[i], "pointSet");
				if (childNode != null) {
					// The dim attribute is required: without it the whole parse returns null, and
					// a non-numeric value throws.
					detailStr = childNode.getAttribute("dim");
					if (detailStr == null)
						return null;
					smodel.setDimension(Integer.parseInt(detailStr));
					smodel.setClosedCurve(parseShowFlag(childNode
							.getAttribute("point")) != 0);
					smodel.setShowVertexColors(parseShowFlag(childNode
							.getAttribute("color")) == 1);
					smodel.setClipEnabled(parseShowFlag(childNode
							.getAttribute("normal")) == 1);
					smodel.setDepthTest(parseShowFlag(childNode
							.getAttribute("normalArrow")) == 1);
					smodel.setSmoothCurve(parseShowFlag(childNode
							.getAttribute("thicknesses")) == 1);
					smodel.setNormalsFlipped(parseShowFlag(childNode
							.getAttribute("pointMark")) != 0);
					smodel.setReverseOrder(parseShowFlag(childNode
							.getAttribute("pointOutline")) != 0);
					smodel.setType(30);
					childNode2 = NodeReader.findNode(childNode, "points");
					if (childNode2 != null) {
						// When p vectors are read, their count becomes the point count and the
						// size of the first one becomes the dimension, overriding the dim
						// attribute.
						realVs = GeometryUtil.readVectors(childNode2, "p",
								tagAttr);
						if (realVs != null) {
							smodel.setDimension(realVs[0].size());
							smodel.setPointCount(realVs.length);
							smodel.setPoints(realVs);
						} else {
							// If no p vectors are read, pf children are taken as text rows; a
							// first row "a b c" gives dimension 3, and there is one point per row.
							// A null first row skips this and keeps the dimension from the dim
							// attribute.
							labels = parseStringRows(childNode2, "pf", tagAttr);
							if (labels != null && labels[0] != null) {
								smodel.setDimension(labels[0].length);
								smodel.setPointCount(labels.length);
								smodel.setLabels(labels);
							}
						}
						if (childNode2.hasChild("thickness"))
							smodel.setGlobalVertexSize(NodeReader.getDouble(childNode2,
									"thickness"));
						// The color child of points sets the global vertex color and colorTag sets
						// the fill color; either is skipped when readNamedColor returns null.
						color = GeometryUtil.readNamedColor(childNode2, "color");
						if (color != null)
							smodel.setGlobalVertexColor(color);
						color = GeometryUtil.readNamedColor(childNode2, "colorTag");
						if (color != null)
							smodel.setFillColor(color);
						if (childNode2.hasChild("labelAtt")) {
							child2Node = childNode2.findDescendant("labelAtt");
							// Only an explicit auto value other than show turns smooth shading
							// off; a missing auto (-1) leaves it unchanged.
							n = parseShowFlag(child2Node.getAttribute("auto"));
							if (n == 0)
								smodel.setSmoothShading(false);
							labelAttr = parseLabelAttributes(child2Node);
							if (labelAttr != null) {
								smodel.setStyle(0, labelAttr);
								// Slot 5 of the label vector, the visibility flag, also drives the
								// wireframe setting.
								smodel.setWireframe(labelAttr.get(5) == 1);
								obj = child2Node.getAttribute("name");
								if (obj != null) {
									smodel.setFontName(0, obj);
									smodel.setFontSize(0, labelAttr.get(6));
									smodel.setFontStyle(0, labelAttr.get(7));
								}
							}
							if (child2Node.hasChild("color"))
								smodel.setColor(0,
										GeometryUtil.readNamedColor(child2Node,
												"color"));
						}
					}
					// The later polygon, lineSet, faceSet and tetraSet sections check the point
					// colors read here before honouring colorFromPoints, so this section must stay
					// before them.
					childNode2 = NodeReader.findNode(childNode, "colors");
					if (childNode2 != null) {
						Color[] cols = GeometryUtil
								.readColors(childNode2, "c");
						if (cols != null)
							smodel.setPointColors(cols);
					}
					childNode2 = NodeReader.findNode(childNode, "normals");
					if (childNode2 != null) {
						// Normals use n children; their thickness child goes to setAlpha and their
						// length child to setLineWidth.
						realVs = GeometryUtil.readVectors(childNode2, "n", null);
						if (realVs != null)
							smodel.setNormals(realVs);
						if (childNode2.hasChild("thickness"))
							smodel.setAlpha(NodeReader.getDouble(childNode2,
									"thickness"));
						if (childNode2.hasChild("length"))
							smodel.setLineWidth(NodeReader.getDouble(
									childNode2, "length"));
						color = GeometryUtil.readNamedColor(childNode2, "color");
						if (color != null)
							smodel.setAccentColor(color);
					}
					childNode2 = NodeReader.findNode(childNode, "textures");
					if (childNode2 != null) {
						// blend replace, material and alpha give offset Y 0, 1 and 2. filter
						// direct, linear and quadratic give offset X 0, 1 and 2. side front, back
						// and both give subdivisions 1, 2 and 3. A missing attribute gives the
						// first value (both for side); an unknown one leaves the setting
						// unchanged. The faceSet and tetraSet sections repeat this mapping.
						obj = childNode2.getAttribute("blend");
						if (obj != null) {
							if (obj.equals("replace")) {
								smodel.setOffsetY(0);
							} else if (obj.equals("material")) {
								smodel.setOffsetY(1);
							} else if (obj.equals("alpha")) {
								smodel.setOffsetY(2);
							}
						} else {
							smodel.setOffsetY(0);
						}
						obj = childNode2.getAttribute("filter");
						if (obj != null) {
							if (obj.equals("direct")) {
								smodel.setOffsetX(0);
							} else if (obj.equals("linear")) {
								smodel.setOffsetX(1);
							} else if (obj.equals("quadratic")) {
								smodel.setOffsetX(2);
							}
						} else {
							smodel.setOffsetX(0);
						}
						obj = childNode2.getAttribute("side");
						if (obj != null) {
							if (obj.equals("both")) {
								smodel.setSubdivisions(3);
							} else if (obj.equals("front")) {
								smodel.setSubdivisions(1);
							} else if (obj.equals("back")) {
								smodel.setSubdivisions(2);
							}
						} else {
							smodel.setSubdivisions(3);
						}
						// Point-set texture coordinates are one t vector per entry, stored as a
						// whole with setTexCoords.
						realVs = GeometryUtil.readVectors(childNode2, "t", null);
						if (realVs != null)
							smodel.setTexCoords(realVs);
						texNode = childNode2.findDescendant("image");
						if (texNode != null) {
							// The image location is the text of a url child if present, otherwise
							// the image element's own text. repeat no, s, t and st give depth 0 to
							// 3, a missing repeat gives 0, and an unknown one leaves depth
							// unchanged.
							node = NodeReader.findNode(texNode, "url");
							if (node != null)
								obj = node.getText();
							else
								obj = texNode.getText();
							treeStr = texNode.getAttribute("repeat");
							if (treeStr != null) {
								if ("no".equals(treeStr))
									smodel.setDepth(0);
								else if ("s".equals(treeStr))
									smodel.setDepth(1);
								else if ("t".equals(treeStr))
									smodel.setDepth(2);
								else if ("st".equals(treeStr))
									smodel.setDepth(3);
							} else {
								smodel.setDepth(0);
							}
							if (obj != null)
								smodel.setTextureImage(obj);
						}
						// The p vectors under imageCoords become the crop bounds.
						texNode = childNode2.findDescendant("imageCoords");
						if (texNode != null) {
							realVs = GeometryUtil
									.readVectors(texNode, "p", null);
							if (realVs != null)
								smodel.setCropBounds(realVs);
						}
						texNode = childNode2.findDescendant("tiling");
						if (texNode != null) {
							// Tiling needs exactly two integers, read as width then height; any
							// other count is ignored.
							labelAttr = GeometryUtil.readIntVector(texNode,
									null);
							if (labelAttr != null && labelAttr.size() == 2)
								smodel.setSize(new Dimension(labelAttr.get(0),
										labelAttr.get(1)));
						}
					}
					childNode2 = NodeReader.findNode(childNode, "thicknesses");
					if (childNode2 != null) {
						// Each th child is a vector of which only the first element is kept; th
						// entries 0.5, 1 and 2 become the single vector (0.5, 1, 2).
						realVs = GeometryUtil.readVectors(childNode2, "th",
								null);
						if (realVs != null) {
							scndVs = new PdVector(realVs.length);
							for (j = 0; j < realVs.length; ++j)
								scndVs.setElement(j, realVs[j].getElement(0));
							smodel.setCentroidVector(scndVs);
						}
					}
				}
				// Polygon and lineSet write the same setters, so a geometry holding both ends with
				// the lineSet values.
				childNode = NodeReader.findNode(children[i], "polygon");
				if (childNode != null) {
					smodel.setShowBounds(parseShowFlag(childNode
							.getAttribute("arrow")) == 1);
					smodel.setClosedSurface(parseShowFlag(childNode
							.getAttribute("edge")) != 0);
					// ptClrs is true only for color=show. usePtClrs needs colorFromPoints=show and
					// is dropped when the pointSet section read no point colors.
					boolean ptClrs = parseShowFlag(childNode
							.getAttribute("color")) == 1;
					boolean usePtClrs = parseShowFlag(childNode
							.getAttribute("colorFromPoints")) == 1;
					if (usePtClrs && smodel.getPointColors() == null)
						usePtClrs = false;
					smodel.setRenderPoints(ptClrs);
					smodel.setSpecular(usePtClrs);
					smodel.setRenderBack(parseShowFlag(childNode
							.getAttribute("normal")) == 1);
					smodel.setRenderLines(parseShowFlag(childNode
							.getAttribute("normalArrow")) == 1);
					smodel.setHasFaceNormals(parseShowFlag(childNode
							.getAttribute("thicknesses")) == 1);
					smodel.setSelected(parseShowFlag(childNode
							.getAttribute("colorSmooth")) == 1);
					smodel.setRenderFaces(parseShowFlag(childNode
							.getAttribute("edgeMark")) != 0);
					smodel.setType(31);
					childNode2 = NodeReader.findNode(childNode, "edges");
					if (childNode2 != null) {
						// Each e child becomes one IntVector per polygon; the polygon count is the
						// number of vectors read.
						intVs = GeometryUtil.readIntVectors(childNode2,
								"e", tagAttr);
						if (intVs != null) {
							smodel.setPolygonSides(-1);
							smodel.setPolygonCount(intVs.length);
							smodel.setPolygons(intVs);
						}
						if (childNode2.hasChild("thickness"))
							smodel.setGlobalPolygonSize(NodeReader.getDouble(
									childNode2, "thickness"));
						color = GeometryUtil.readNamedColor(childNode2, "color");
						if (color != null)
							smodel.setGlobalPolygonColor(color);
						color = GeometryUtil.readNamedColor(childNode2, "colorTag");
						if (color != null)
							smodel.setGridColor(color);
						if (childNode2.hasChild("labelAtt")) {
							child2Node = childNode2.findDescendant("labelAtt");
							labelAttr = parseLabelAttributes(child2Node);
							if (labelAttr != null) {
								smodel.setStyle(2, labelAttr);
								smodel.setShowVertices(labelAttr.get(5) == 1);
								obj = child2Node.getAttribute("name");
								if (obj != null) {
									smodel.setFontName(2, obj);
									smodel.setFontSize(2, labelAttr.get(6));
									smodel.setFontStyle(2, labelAttr.get(7));
								}
							}
							if (child2Node.hasChild("color"))
								smodel.setColor(2,
										GeometryUtil.readNamedColor(child2Node,
												"color"));
						}
					}
					childNode2 = NodeReader.findNode(childNode, "colors");
					if (childNode2 != null) {
						Color[] cols = GeometryUtil
								.readColors(childNode2, "c");
						if (cols != null)
							smodel.setPolygonColors(cols);
					} else if (ptClrs && !usePtClrs) {
					}
					childNode2 = NodeReader.findNode(childNode, "normals");
					if (childNode2 != null) {
						realVs = GeometryUtil.readVectors(childNode2, "n", null);
						if (realVs != null)
							smodel.setPolygonNormals(realVs);
						if (childNode2.hasChild("thickness"))
							smodel.setArrowScale(NodeReader.getDouble(
									childNode2, "thickness"));
						if (childNode2.hasChild("length"))
							smodel.setLineLength(NodeReader.getDouble(
									childNode2, "length"));
						color = GeometryUtil.readNamedColor(childNode2, "color");
						if (color != null)
							smodel.setEdgeColor(color);
					}
					childNode2 = NodeReader
							.findNode(childNode, "thicknesses");
					if (childNode2 != null) {
						realVs = GeometryUtil.readVectors(childNode2, "th",
								null);
						if (realVs != null) {
							scndVs = new PdVector(realVs.length);
							for (j = 0; j < realVs.length; ++j)
								scndVs.setElement(j, realVs[j].getElement(0));
							smodel.setFaceCentroid(scndVs);
						}
					}
				}
				childNode = NodeReader.findNode(children[i], "lineSet");
				if (childNode != null) {
					smodel.setShowBounds(parseShowFlag(childNode
							.getAttribute("arrow")) == 1);
					smodel.setClosedSurface(parseShowFlag(childNode
							.getAttribute("line")) != 0);
					boolean ptClrs = parseShowFlag(childNode
							.getAttribute("color")) == 1;
					boolean usePtClrs = parseShowFlag(childNode
							.getAttribute("colorFromPoints")) == 1;
					if (usePtClrs && smodel.getPointColors() == null)
						usePtClrs = false;
					smodel.setRenderPoints(ptClrs);
					smodel.setSpecular(usePtClrs);
					// Rule for files before version 361000: colorFromPoints=show with no color
					// attribute at all still turns on setRenderPoints. For a version 360000 file
					// in that case, ptClrs is false, usePtClrs is true and the flag is -1, so the
					// call below runs. The first test is implied by the third.
					if (!ptClrs
							&& usePtClrs
							&& parseShowFlag(childNode.getAttribute("color")) == -1
							&& fileVersion < 361000) {
						smodel.setRenderPoints(true);
					}
					smodel.setRenderBack(parseShowFlag(childNode
							.getAttribute("normal")) == 1);
					smodel.setRenderLines(parseShowFlag(childNode
							.getAttribute("normalArrow")) == 1);
					smodel.setHasFaceNormals(parseShowFlag(childNode
							.getAttribute("thicknesses")) == 1);
					smodel.setSelected(parseShowFlag(childNode
							.getAttribute("colorSmooth")) == 1);
					smodel.setRenderFaces(parseShowFlag(childNode
							.getAttribute("lineMark")) != 0);
					smodel.setType(32);
					// Line entries are l children, stored through the same polygon setters as
					// polygon edges.
					childNode2 = NodeReader.findNode(childNode, "lines");
					if (childNode2 != null) {
						intVs = GeometryUtil.readIntVectors(childNode2,
								"l", tagAttr);
						if (intVs != null) {
							smodel.setPolygonSides(-1);
							smodel.setPolygonCount(intVs.length);
							smodel.setPolygons(intVs);
						}
						if (childNode2.hasChild("thickness"))
							smodel.setGlobalPolygonSize(NodeReader.getDouble(
									childNode2, "thickness"));
						color = GeometryUtil.readNamedColor(childNode2, "color");
						if (color != null)
							smodel.setGlobalPolygonColor(color);
						color = GeometryUtil.readNamedColor(childNode2, "colorTag");
						if (color != null)
							smodel.setGridColor(color);
						if (childNode2.hasChild("labelAtt")) {
							child2Node = childNode2.findDescendant("labelAtt");
							labelAttr = parseLabelAttributes(child2Node);
							if (labelAttr != null) {
								smodel.setStyle(2, labelAttr);
								smodel.setShowVertices(labelAttr.get(5) == 1);
								obj = child2Node.getAttribute("name");
								if (obj != null) {
									smodel.setFontName(2, obj);
									smodel.setFontSize(2, labelAttr.get(6));
									smodel.setFontStyle(2, labelAttr.get(7));
								}
							}
							if (child2Node.hasChild("color"))
								smodel.setColor(2,
										GeometryUtil.readNamedColor(child2Node,
												"color"));
						}
					}
					childNode2 = NodeReader.findNode(childNode, "colors");
					if (childNode2 != null) {
						Color[] cols = GeometryUtil
								.readColors(childNode2, "c");
						if (cols != null)
							smodel.setPolygonColors(cols);
					} else if (ptClrs && !usePtClrs) {
					}
					childNode2 = NodeReader.findNode(childNode, "normals");
					if (childNode2 != null) {
						realVs = GeometryUtil.readVectors(childNode2, "n", null);
						if (realVs != null)
							smodel.setPolygonNormals(realVs);
						if (childNode2.hasChild("thickness"))
							smodel.setArrowScale(NodeReader.getDouble(
									childNode2, "thickness"));
						if (childNode2.hasChild("length"))
							smodel.setLineLength(NodeReader.getDouble(
									childNode2, "length"));
						color = GeometryUtil.readNamedColor(childNode2, "color");
						if (color != null)
							smodel.setEdgeColor(color);
					}
					childNode2 = NodeReader
							.findNode(childNode, "thicknesses");
					if (childNode2 != null) {
						realVs = GeometryUtil.readVectors(childNode2, "th",
								null);
						if (realVs != null) {
							scndVs = new PdVector(realVs.length);
							for (j = 0; j < realVs.length; ++j)
								scndVs.setElement(j, realVs[j].getElement(0));
							smodel.setFaceCentroid(scndVs);
						}
					}
				}
				childNode = NodeReader.findNode(children[i], "faceSet");
				if (childNode != null) {
					// backFaces is kept in a local because it also decides below whether normals
					// are computed.
					boolean backFaces;
					smodel.setEnabled(parseShowFlag(childNode
							.getAttribute("face")) != 0);
					smodel.setUseShadow(parseShowFlag(childNode
							.getAttribute("edge")) != 0);
					smodel.setEditable(parseShowFlag(childNode
							.getAttribute("normal")) == 1);
					smodel.setSelectable(parseShowFlag(childNode
							.getAttribute("normalArrow")) == 1);
					boolean ptClrs = parseShowFlag(childNode
							.getAttribute("color")) == 1;
					boolean usePtClrs = parseShowFlag(childNode
							.getAttribute("colorFromPoints")) == 1;
					// As in the polygon section, colorFromPoints is ignored when no point colors
					// were read. Here the result goes to setGridSnap, and color=show goes to
					// setLocked.
					if (usePtClrs && smodel.getPointColors() == null)
						usePtClrs = false;
					smodel.setLocked(ptClrs);
					smodel.setGridSnap(usePtClrs);
					// Same rule as in lineSet for files before 361000: colorFromPoints=show with
					// no color attribute still sets the locked flag.
					if (!ptClrs
							&& usePtClrs
							&& parseShowFlag(childNode.getAttribute("color")) == -1
							&& fileVersion < 361000) {
						smodel.setLocked(true);
					}
					smodel.setShowAxes(parseShowFlag(childNode
							.getAttribute("colorBackGlobal")) == 1);
					smodel.setShowGrid(parseShowFlag(childNode
							.getAttribute("colorBackLocal")) == 1);
					smodel.setSnapToPoints(parseShowFlag(childNode
							.getAttribute("colorSmooth")) == 1);
					smodel.setReceiveShadow(parseShowFlag(childNode
							.getAttribute("colorEdge")) == 1);
					smodel.setBumpMapping(parseShowFlag(childNode
							.getAttribute("colorEdgeInduced")) == 1);
					// colorEdgeFromPoints follows the same rule of needing point colors, and its
					// result feeds setSpecular.
					boolean edgeColorsFromPoints = parseShowFlag(childNode
							.getAttribute("colorEdgeFromPoints")) == 1;
					if (edgeColorsFromPoints
							&& smodel.getPointColors() == null)
						edgeColorsFromPoints = false;
					smodel.setSpecular(edgeColorsFromPoints);
					smodel.setSelected(parseShowFlag(childNode
							.getAttribute("colorEdgeSmooth")) == 1);
					// A missing backface attribute counts as on.
					backFaces = parseShowFlag(childNode
							.getAttribute("backface")) != 0;
					smodel.setDoubleSided(backFaces);
					smodel.setOutlineOn(parseShowFlag(childNode
							.getAttribute("boundary")) == 1);
					smodel.setUseCustomPaint(parseShowFlag(childNode
							.getAttribute("silhouette")) == 1);
					smodel.setAnimated(parseShowFlag(childNode
							.getAttribute("faceMark")) != 0);
					smodel.setType(33);
					childNode2 = NodeReader.findNode(childNode, "faces");
					if (childNode2 != null) {
						// Each f child becomes one face, holding that face's vertex indices. The
						// texture loop below walks these faces.
						intVs = GeometryUtil.readIntVectors(childNode2,
								"f", tagAttr);
						if (intVs != null) {
							smodel.setFixedSides(-1);
							smodel.setFaceCount(intVs.length);
							smodel.setFaces(intVs);
						}
						color = GeometryUtil.readNamedColor(childNode2, "color");
						if (color != null)
							smodel.setGlobalElementColor(color);
						color = GeometryUtil
								.readNamedColor(childNode2, "colorBack");
						if (color != null)
							smodel.setShadowColor(color);
						color = GeometryUtil
								.readNamedColor(childNode2, "colorTag");
						if (color != null)
							smodel.setNormalColor(color);
						// creaseAngle is read as a double and stored with setZScale.
						if (childNode2.hasChild("creaseAngle"))
							smodel.setZScale(NodeReader.getDouble(childNode2,
									"creaseAngle"));
						if (childNode2.hasChild("labelAtt")) {
							child2Node = childNode2.findDescendant("labelAtt");
							labelAttr = parseLabelAttributes(child2Node);
							if (labelAttr != null) {
								smodel.setStyle(3, labelAttr);
								obj = child2Node.getAttribute("name");
								if (obj != null) {
									smodel.setFontName(3, obj);
									smodel.setFontSize(3, labelAttr.get(6));
									smodel.setFontStyle(3, labelAttr.get(7));
								}
							}
							if (child2Node.hasChild("color"))
								smodel.setColor(3,
										GeometryUtil.readNamedColor(child2Node,
												"color"));
						}
					}
					childNode2 = NodeReader.findNode(childNode, "neighbours");
					if (childNode2 != null) {
						intVs = GeometryUtil.readIntVectors(childNode2,
								"nb", null);
						if (intVs != null)
							smodel.setNormalFaces(intVs);
						else if (parseShowFlag(childNode2
								.getAttribute("auto")) == 1) {
						}
					}
					// Face-set edges are kept apart from the faces: their count and e vectors go
					// to the sample setters, and their labelAtt uses style index 1 and drives
					// setShowEdges.
					childNode2 = NodeReader.findNode(childNode, "edges");
					if (childNode2 != null) {
						intVs = GeometryUtil.readIntVectors(childNode2,
								"e", tagAttr);
						if (intVs != null) {
							smodel.setSampleCount(intVs.length);
							smodel.setSampleSegments(intVs);
						}
						if (childNode2.hasChild("thickness"))
							smodel.setGlobalEdgeSize(NodeReader.getDouble(
									childNode2, "thickness"));
						color = GeometryUtil.readNamedColor(childNode2, "color");
						if (color != null)
							smodel.setGlobalEdgeColor(color);
						color = GeometryUtil.readNamedColor(childNode2, "colorTag");
						if (color != null)
							smodel.setDiffuseColor(color);
						if (childNode2.hasChild("labelAtt")) {
							child2Node = childNode2.findDescendant("labelAtt");
							labelAttr = parseLabelAttributes(child2Node);
							if (labelAttr != null) {
								smodel.setStyle(1, labelAttr);
								smodel.setShowEdges(labelAttr.get(5) == 1);
								obj = child2Node.getAttribute("name");
								if (obj != null) {
									smodel.setFontName(1, obj);
									smodel.setFontSize(1, labelAttr.get(6));
									smodel.setFontStyle(1, labelAttr.get(7));
								}
							}
							if (child2Node.hasChild("color"))
								smodel.setColor(1,
										GeometryUtil.readNamedColor(child2Node,
												"color"));
						}
					}
					// colors gives the element colors through setElementColors, and colorsBack
					// gives the face colors through setFaceColors.
					childNode2 = NodeReader.findNode(childNode, "colors");
					if (childNode2 != null) {
						Color[] cols = GeometryUtil
								.readColors(childNode2, "c");
						if (cols != null)
							smodel.setElementColors(cols);
					} else if (ptClrs && !usePtClrs) {
					}
					childNode2 = NodeReader.findNode(childNode,
							"colorsBack");
					if (childNode2 != null) {
						Color[] cols = GeometryUtil.readColors(childNode2, "c");
						if (cols != null)
							smodel.setFaceColors(cols);
					}
					// Without a normals element, face normals are computed only for
					// three-dimensional models where backface is not shown or normal=show. With
					// backface absent (counted as on) and normal absent, nothing is computed.
					childNode2 = NodeReader.findNode(childNode, "normals");
					if (childNode2 != null) {
						realVs = GeometryUtil.readVectors(childNode2, "n", null);
						if (realVs != null)
							smodel.setFaceNormals(realVs);
						if (childNode2.hasChild("thickness"))
							smodel.setHighlightAlpha(NodeReader.getDouble(
									childNode2, "thickness"));
						if (childNode2.hasChild("length"))
							smodel.setHighlightWidth(NodeReader.getDouble(
									childNode2, "length"));
						color = GeometryUtil.readNamedColor(childNode2, "color");
						if (color != null)
							smodel.setHighlightColor(color);
					} else if ((!backFaces || smodel.isEditable())
							&& smodel.getDimension() == 3) {
						// no normals given, compute them from the faces
						smodel.computeFaceNormals();
					}
					childNode2 = NodeReader.findNode(childNode, "textures");
					// The texture flag goes to setTransparent when no textures element exists and
					// to setAntialias when one does; in both cases only texture=show gives true.
					n = parseShowFlag(childNode.getAttribute("texture"));
					if (childNode2 == null)
						smodel.setTransparent(n == 1);
					else {
						smodel.setAntialias(n == 1);
						obj = childNode2.getAttribute("blend");
						if (obj != null) {
							if (obj.equals("replace")) {
								smodel.setOffsetY(0);
							} else if (obj.equals("material")) {
								smodel.setOffsetY(1);
							} else if (obj.equals("alpha")) {
								smodel.setOffsetY(2);
							}
						} else {
							smodel.setOffsetY(0);
						}
						obj = childNode2.getAttribute("filter");
						if (obj != null) {
							if (obj.equals("direct")) {
								smodel.setOffsetX(0);
							} else if (obj.equals("linear")) {
								smodel.setOffsetX(1);
							} else if (obj.equals("quadratic")) {
								smodel.setOffsetX(2);
							}
						} else {
							smodel.setOffsetX(0);
						}
						obj = childNode2.getAttribute("side");
						if (obj != null) {
							if (obj.equals("both")) {
								smodel.setSubdivisions(3);
							} else if (obj.equals("front")) {
								smodel.setSubdivisions(1);
							} else if (obj.equals("back")) {
								smodel.setSubdivisions(2);
							}
						} else {
							smodel.setSubdivisions(3);
						}
						realVs = GeometryUtil.readVectors(childNode2, "t", null);
						// Texture coordinates are taken per face corner, in face order and in one
						// flat list. Two triangles need exactly 6 "t" entries. A list of another
						// length is discarded below.
						int facesNum = smodel.getFaceCount();
						// Per-corner coordinates are stored in the face-vertex arrays prepared by
						// ensureFaceVertexNormals, so faces must already be read; with facesNum 0
						// the t vectors are not stored at all.
						if (realVs != null) {
							if (facesNum > 0) {
								smodel.ensureFaceVertexNormals();
								PdVector[][] textFaceUv = smodel
										.getFaceVertexNormals();
								n = 0;
								IntVector[] textFacets = smodel.getFaces();
								// n counts every corner even after the t list runs out, so it ends
								// equal to the total corner count. A triangle plus a quadrilateral
								// end at n = 7.
								for (j = 0; j < facesNum; ++j) {
									n1 = textFacets[j].size();
									for (k = 0; k < n1; ++k, ++n)
										if (n < realVs.length)
											textFaceUv[j][k].copyFrom(realVs[n]);
								}
								// On a mismatch the per-corner arrays are cleared and texCoords
								// keeps whatever the pointSet section set. On a match texCoords is
								// cleared, so only the per-corner values remain.
								if (n != realVs.length)
									smodel.setFaceVertexNormals(null);
								else
									smodel.setTexCoords(null);
							}
						}
						texNode = childNode2.findDescendant("image");
						if (texNode != null) {
							node = NodeReader.findNode(texNode, "url");
							if (node != null)
								obj = node.getText();
							else
								obj = texNode.getText();
							treeStr = texNode.getAttribute("repeat");
							if (treeStr != null) {
								if ("no".equals(treeStr))
									smodel.setDepth(0);
								else if ("s".equals(treeStr))
									smodel.setDepth(1);
								else if ("t".equals(treeStr))
									smodel.setDepth(2);
								else if ("st".equals(treeStr))
									smodel.setDepth(3);
							} else {
								smodel.setDepth(0);
							}
							if (obj != null)
								smodel.setTextureImage(obj);
						}
						texNode = childNode2.findDescendant("imageCoords");
						if (texNode != null) {
							realVs = GeometryUtil
									.readVectors(texNode, "p", null);
							if (realVs != null)
								smodel.setCropBounds(realVs);
						}
						texNode = childNode2.findDescendant("tiling");
						if (texNode != null) {
							labelAttr = GeometryUtil.readIntVector(
									texNode, null);
							if (labelAttr != null && labelAttr.size() == 2)
								smodel.setSize(new Dimension(labelAttr.get(0),
										labelAttr.get(1)));
						}
					}
					// Boundary thickness, color and colorTag go to the outline width, outline
					// color and outline fill.
					childNode2 = NodeReader.findNode(childNode, "boundaries");
					if (childNode2 != null) {
						if (childNode2.hasChild("thickness"))
							smodel.setOutlineWidth(NodeReader.getDouble(
									childNode2, "thickness"));
						color = GeometryUtil.readNamedColor(childNode2, "color");
						if (color != null)
							smodel.setOutlineColor(color);
						color = GeometryUtil
								.readNamedColor(childNode2, "colorTag");
						if (color != null)
							smodel.setOutlineFill(color);
					}
				}
				// tetraSet shares most of its setters with faceSet, so a geometry with both ends
				// with the tetra values for every setter this section calls.
				childNode = NodeReader.findNode(children[i], "tetraSet");
				if (childNode != null) {
					smodel.setEnabled(parseShowFlag(childNode
							.getAttribute("face")) != 0);
					smodel.setUseShadow(parseShowFlag(childNode
							.getAttribute("edge")) != 0);
					boolean ptClrs = parseShowFlag(childNode
							.getAttribute("color")) == 1;
					boolean usePtClrs = parseShowFlag(childNode
							.getAttribute("colorFromPoints")) == 1;
					if (usePtClrs && smodel.getPointColors() == null)
						usePtClrs = false;
					smodel.setLocked(ptClrs);
					smodel.setGridSnap(usePtClrs);
					smodel.setSnapToPoints(parseShowFlag(childNode
							.getAttribute("colorSmooth")) == 1);
					smodel.setReceiveShadow(parseShowFlag(childNode
							.getAttribute("colorEdge")) == 1);
					smodel.setBumpMapping(parseShowFlag(childNode
							.getAttribute("colorEdgeInduced")) == 1);
					boolean edgeColorsFromPoints = parseShowFlag(childNode
							.getAttribute("colorEdgeFromPoints")) == 1;
					if (edgeColorsFromPoints
							&& smodel.getPointColors() == null)
						edgeColorsFromPoints = false;
					smodel.setSpecular(edgeColorsFromPoints);
					smodel.setSelected(parseShowFlag(childNode
							.getAttribute("colorEdgeSmooth")) == 1);
					smodel.setOutlineOn(parseShowFlag(childNode
							.getAttribute("boundary")) == 1);
					smodel.setAnimated(parseShowFlag(childNode
							.getAttribute("tetraMark")) != 0);
					smodel.setType(34);
					childNode2 = NodeReader.findNode(childNode, "tetras");
					if (childNode2 != null) {
						// tet children become the elements, stored through the face setters
						// without a setFixedSides call.
						intVs = GeometryUtil.readIntVectors(childNode2,
								"tet", tagAttr);
						if (intVs != null) {
							smodel.setFaceCount(intVs.length);
							smodel.setFaces(intVs);
						}
						color = GeometryUtil.readNamedColor(childNode2, "color");
						if (color != null)
							smodel.setGlobalElementColor(color);
						color = GeometryUtil
								.readNamedColor(childNode2, "colorTag");
						if (color != null)
							smodel.setNormalColor(color);
						if (childNode2.hasChild("labelAtt")) {
							child2Node = childNode2.findDescendant("labelAtt");
							labelAttr = parseLabelAttributes(child2Node);
							if (labelAttr != null) {
								smodel.setStyle(3, labelAttr);
								obj = child2Node.getAttribute("name");
								if (obj != null) {
									smodel.setFontName(3, obj);
									smodel.setFontSize(3, labelAttr.get(6));
									smodel.setFontStyle(3, labelAttr.get(7));
								}
							}
							if (child2Node.hasChild("color"))
								smodel.setColor(3,
										GeometryUtil.readNamedColor(child2Node,
												"color"));
						}
					}
					childNode2 = NodeReader.findNode(childNode, "neighbours");
					if (childNode2 != null) {
						intVs = GeometryUtil.readIntVectors(childNode2,
								"nb", null);
						if (intVs != null)
							smodel.setNormalFaces(intVs);
						else if (parseShowFlag(childNode2
								.getAttribute("auto")) == 1) {
						}
					}
					// One color per tetra is stored through setElementColors.
					childNode2 = NodeReader.findNode(childNode, "colors");
					if (childNode2 != null) {
						Color[] cols = GeometryUtil
								.readColors(childNode2, "c");
						if (cols != null)
							smodel.setElementColors(cols);
					} else if (ptClrs && !edgeColorsFromPoints) {
					}
					childNode2 = NodeReader.findNode(childNode, "textures");
					n = parseShowFlag(childNode.getAttribute("texture"));
					if (childNode2 == null)
						smodel.setTransparent(n == 1);
					else {
						smodel.setAntialias(n == 1);
						obj = childNode2.getAttribute("blend");
						if (obj != null) {
							if (obj.equals("replace")) {
								smodel.setOffsetY(0);
							} else if (obj.equals("material")) {
								smodel.setOffsetY(1);
							} else if (obj.equals("alpha")) {
								smodel.setOffsetY(2);
							}
						} else {
							smodel.setOffsetY(0);
						}
						obj = childNode2.getAttribute("filter");
						if (obj != null) {
							if (obj.equals("direct")) {
								smodel.setOffsetX(0);
							} else if (obj.equals("linear")) {
								smodel.setOffsetX(1);
							} else if (obj.equals("quadratic")) {
								smodel.setOffsetX(2);
							}
						} else {
							smodel.setOffsetX(0);
						}
						obj = childNode2.getAttribute("side");
						if (obj != null) {
							if (obj.equals("both")) {
								smodel.setSubdivisions(3);
							} else if (obj.equals("front")) {
								smodel.setSubdivisions(1);
							} else if (obj.equals("back")) {
								smodel.setSubdivisions(2);
							}
						} else {
							smodel.setSubdivisions(3);
						}
						realVs = GeometryUtil.readVectors(childNode2, "t", null);
						int facesNum = smodel.getFaceCount();
						if (realVs != null) {
							if (facesNum > 0) {
								// Unlike the faceSet branch, the UV dimension is taken from the
								// first t vector before the corner arrays are set up; entries such
								// as 0.5 0.25 give 2. Corners are counted per stored element,
								// using each IntVector's size.
								smodel.setUvDimension(realVs[0].size());
								smodel.ensureFaceVertexNormals();
								PdVector[][] textFaceUv = smodel
										.getFaceVertexNormals();
								n = 0;
								IntVector[] textFacets = smodel.getFaces();
								for (j = 0; j < facesNum; ++j) {
									n1 = textFacets[j].size();
									for (k = 0; k < n1; ++k, ++n)
										if (n < realVs.length)
											textFaceUv[j][k].copyFrom(realVs[n]);
								}
								if (n != realVs.length)
									smodel.setFaceVertexNormals(null);
								else
									smodel.setTexCoords(null);
							}
						}
						texNode = childNode2.findDescendant("image");
						if (texNode != null) {
							node = NodeReader.findNode(texNode, "url");
							if (node != null)
								obj = node.getText();
							else
								obj = texNode.getText();
							treeStr = texNode.getAttribute("repeat");
							if (treeStr != null) {
								if ("no".equals(treeStr))
									smodel.setDepth(0);
								else if ("s".equals(treeStr))
									smodel.setDepth(1);
								else if ("t".equals(treeStr))
									smodel.setDepth(2);
								else if ("st".equals(treeStr))
									smodel.setDepth(3);
							} else {
								smodel.setDepth(0);
							}
							if (obj != null)
								smodel.setTextureImage(obj);
						}
						texNode = childNode2.findDescendant("imageCoords");
						if (texNode != null) {
							realVs = GeometryUtil
									.readVectors(texNode, "p", null);
							if (realVs != null)
								smodel.setCropBounds(realVs);
						}
						texNode = childNode2.findDescendant("tiling");
						if (texNode != null) {
							labelAttr = GeometryUtil.readIntVector(
									texNode, null);
							if (labelAttr != null && labelAttr.size() == 2)
								smodel.setSize(new Dimension(labelAttr.get(0),
										labelAttr.get(1)));
						}
					}
					childNode2 = NodeReader.findNode(childNode, "boundaries");
					if (childNode2 != null) {
						if (childNode2.hasChild("thickness"))
							smodel.setOutlineWidth(NodeReader.getDouble(
									childNode2, "thickness"));
						color = GeometryUtil.readNamedColor(childNode2, "color");
						if (color != null)
							smodel.setOutlineColor(color);
						color = GeometryUtil
								.readNamedColor(childNode2, "colorTag");
						if (color != null)
							smodel.setOutlineFill(color);
					}
				}
				// Each vectorField child fills curve slot j of the model.
				// setCurveCount(fields.length) is called before the per-field setters index into
				// those slots.
				TreeNode2[] fields = NodeReader.getChildren(children[i],
						"vectorField");
				if (fields != null && fields.length > 0) {
					smodel.setCurveCount(fields.length);
					smodel.setUseCurveGrid(true);
					for (j = 0; j < fields.length; ++j) {
						nameStr = fields[j].getAttribute("name");
						if (nameStr != null)
							smodel.setCurveName(j, nameStr);
						// base=element sets smooth, any other base clears it, and a missing base
						// leaves it unchanged.
						metaName = fields[j].getAttribute("base");
						if (metaName != null)
							smodel.setCurveSmooth(j,
									metaName.equals("element"));
						smodel.setCurveVisible(j,
								parseShowFlag(fields[j]
										.getAttribute("vector")) != 0);
						smodel.setCurveFilled(j,
								parseShowFlag(fields[j]
										.getAttribute("material")) != 0);
						smodel.setCurveClosed(j,
								parseShowFlag(fields[j]
										.getAttribute("arrow")) == 1);
						smodel.setCurveSelected(j,
								parseShowFlag(fields[j]
										.getAttribute("color")) == 1);
						childNode2 = NodeReader.findNode(fields[j], "vectors");
						if (childNode2 != null) {
							realVs = GeometryUtil.readVectors(childNode2, "v",
									tagAttr);
							// n is assigned inside the test; for 10 v vectors of size 3, the
							// degree call gets 10 and 3. An empty result skips both setters.
							if (realVs != null && (n = realVs.length) > 0) {
								smodel.setCurveDegree(j, n, realVs[0].size());
								smodel.setCurveControlPoints(j, realVs);
							}
							if (childNode2.hasChild("thickness"))
								smodel.setCurveAlpha(j, NodeReader.getDouble(
										childNode2, "thickness"));
							if (childNode2.hasChild("length"))
								smodel.setCurveWidth(j, NodeReader.getDouble(
										childNode2, "length"));
							color = GeometryUtil.readNamedColor(childNode2, "color");
							if (color != null)
								smodel.setCurveStroke(j, color);
						}
						childNode2 = NodeReader.findNode(fields[j], "colors");
						if (childNode2 != null) {
							Color[] cols = GeometryUtil.readColors(childNode2,
									"c");
							if (cols != null)
								smodel.setCurveColors(j, cols);
						}
					}
				}
				childNode = NodeReader.findNode(children[i], "center");
				if (childNode != null) {
					metaName = childNode.getAttribute("visible");
					// The p vector of the center element is stored with setTransform.
					smodel.setTransform(GeometryUtil.readNamedVector(childNode, "p",
							null));
				}
				childNode = NodeReader.findNode(children[i], "primitive");
				if (childNode != null) {
					;
				}
				transformNode = children[i].findDescendant("transform");
				if (transformNode != null) {
					// A modelMat matrix, when readMatrix returns one, becomes the rotation.
					if (transformNode.hasChild("modelMat")) {
						Matrix A = GeometryUtil.readMatrix(transformNode,
								"modelMat");
						if (A != null)
							smodel.setRotation(A);
					}
					childNode = transformNode.findDescendant("ambient");
					if (childNode != null) {
						metaName = childNode.getAttribute("dim");
						obj = childNode.getAttribute("space");
						metaTag = childNode.getAttribute("projection");
						// The ambient space mapping runs only when dim, space and projection are
						// all present; otherwise only the two matrices below are read.
						if (obj != null && metaName != null && metaTag != null) {
							// A non-numeric dim throws NumberFormatException.
							DIM = Integer.parseInt(metaName);
							// Line style values run in order of dimension, then euclidean,
							// spherical, hyperbolic. Euclidean 1 to 5 gives 0, 1, 3, 6, 9;
							// spherical 2 to 5 gives 2, 4, 7, 10; hyperbolic 3 to 5 gives 5, 8,
							// 11. Spherical 4, for example, gives 7. Any other dimension,
							// projection or space, lorentz included, returns null for the whole
							// document.
							if (obj.equalsIgnoreCase("euclidean")) {
								if (DIM == 1)
									smodel.setLineStyle(0);
								else if (DIM == 2)
									smodel.setLineStyle(1);
								else if (DIM == 3)
									smodel.setLineStyle(3);
								else if (DIM == 4)
									smodel.setLineStyle(6);
								else if (DIM == 5)
									smodel.setLineStyle(9);
								else
									return null;

								// For euclidean and spherical spaces, projection parallel gives
								// point style 0 and stereographic gives 1.
								if (metaTag.equalsIgnoreCase("parallel"))
									smodel.setPointStyle(0);
								else if (metaTag
										.equalsIgnoreCase("stereographic"))
									smodel.setPointStyle(1);
								else
									return null;
							} else if (obj.equalsIgnoreCase("spherical")) {
								if (DIM == 2)
									smodel.setLineStyle(2);
								else if (DIM == 3)
									smodel.setLineStyle(4);
								else if (DIM == 4)
									smodel.setLineStyle(7);
								else if (DIM == 5)
									smodel.setLineStyle(10);
								else
									return null;
								if (metaTag.equalsIgnoreCase("parallel"))
									smodel.setPointStyle(0);
								else if (metaTag
										.equalsIgnoreCase("stereographic"))
									smodel.setPointStyle(1);
								else
									return null;
							} else if (obj.equalsIgnoreCase("hyperbolic")) {
								if (DIM == 3)
									smodel.setLineStyle(5);
								else if (DIM == 4)
									smodel.setLineStyle(8);
								else if (DIM == 5)
									smodel.setLineStyle(11);
								else
									return null;
								// Hyperbolic space accepts parallel, poincare, klein and uhs,
								// giving point styles 0 to 3.
								if (metaTag.equalsIgnoreCase("parallel"))
									smodel.setPointStyle(0);
								else if (metaTag.equalsIgnoreCase("poincare"))
									smodel.setPointStyle(1);
								else if (metaTag.equalsIgnoreCase("klein"))
									smodel.setPointStyle(2);
								else if (metaTag.equalsIgnoreCase("uhs"))
									smodel.setPointStyle(3);
								else
									return null;
							} else if (obj.equalsIgnoreCase("lorentz")) {
								return null;
							} else
								return null;
						}
						// The sweep is set only when both ambientMat and ambientInvMat are read.
						Matrix A = GeometryUtil.readMatrix(childNode,
								"ambientMat");
						Matrix B = GeometryUtil.readMatrix(childNode,
								"ambientInvMat");
						if (A != null && B != null)
							smodel.setSweep(A, B);
					}
				}
			}
		}
		// Returns the models, or null if there was no geometries element.
		return smodels;
	}

	/**
	 * Returns null for a null reader or when readXmlDocument yields no document; otherwise it
	 * returns the result of parseGeometries, including that method's null cases. Exceptions from
	 * parseGeometries, such as a NumberFormatException on a bad dim, reach the caller.
	 */
	public SurfaceModel[] load(BufferedReader br) {
		if (br == null)
			return null;
		NodeReader nr = GeometryUtil.readXmlDocument(br);
		if (nr == null)
			return null;
		SurfaceModel[] models = parseGeometries(nr);
		if (models == null)
			return null;
		return models;
	}

}
