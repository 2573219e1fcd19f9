/*
 * Reads an XML display description whose root must be named jv-disp and turns each display element
 * under its displays child into a configured ChartStyle. parseFile opens the file and hands the
 * stream to parseReader, which builds a NodeReader tree for parseDisplays, and then tags every
 * display with the file's base name. parseDisplays walks each display section by section, calling
 * setters only for values it finds and recognises. The version field is written from meta data and
 * later decides how head and sky lights are set up; scale multiplies window pixel values.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.IOException;

public final class ViewParser {
  /**
   * Multiplier read from AppConfig when the parser is constructed and applied to the window x, y,
   * width and height; for example a width of 400 with a scale of 2 becomes 800.
   */
  public transient int scale = AppConfig.getDpiScale();
  /**
   * Encoded document version, major*100000 + minor*1000 + patch, filled in from the meta generator
   * or dtd attribute. It starts at Integer.MAX_VALUE so that a document without meta data counts
   * as at least 110000 when lights are parsed. parseDisplays never resets it, so a second document
   * without meta data on the same instance reuses the previous value.
   */
  public int version = Integer.MAX_VALUE;

  /**
   * Sets one boolean flag from an attribute value: a missing attribute (null) leaves the flag as
   * it was, "show" in any case sets it, and any other text, such as "hide" or "yes", clears it.
   */
  public static void applyFlag(ChartStyle display, int flag,
                               String value) {
    if (value == null) {
      return;
    }
    display.setFlag(flag,
                    value.equalsIgnoreCase("show"));
  }

  /**
   * Null-tolerant, case-insensitive comparison: a null value yields false instead of throwing.
   */
  public static boolean matchesIgnoreCase(String value, String expected) {
    if (value != null && value.equalsIgnoreCase(expected)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Looks up the attribute and compares it with matchesIgnoreCase, so a missing attribute counts
   * as no match; callers that negate the result against "hide" therefore default to true when the
   * attribute is absent.
   */
  public static boolean matchesAttr(TreeNode2 node, String attribute,
                                    String expected) {
    return matchesIgnoreCase(node.getAttribute(attribute),
                             expected);
  }

  /**
   * Builds one ChartStyle per display element, or returns null when the root is missing or not
   * jv-disp, when there is no displays child, or when that child holds no display elements.
   * Sections within a display are optional and independent, and each changes only the settings it
   * recognises. Non-numeric major or minor version parts in meta data, and a non-numeric lights
   * select, make Integer.parseInt throw NumberFormatException out of this method.
   */
  public ChartStyle[] parseDisplays(NodeReader reader) {
    TreeNode2 t, n2, n4;
    TreeNode2[] n, n3;
    String s, s2, versionText, versionType;
    String[] parts, names;
    int[] dtd, defaults;
    PdVector v;
    Color color;
    ChartStyle display;
    ChartStyle[] displays;
    boolean[] axesLongHash;
    double a;
    int p, q, o, dim;

    if ((t = reader.getRoot()) == null) {
      return null;
    }
    // ignore unknown root nodes
    if ((t.getName() == null)
        || (!t.getName().equalsIgnoreCase("jv-disp"))) {
      return null;
    }
    //
    // meta data
    //
    n = NodeReader.getChildren(t, "meta");
    if ((n != null) && (n.length > 0)) {
      // Every meta element is processed in order, so a later element, or a dtd attribute after a
      // generator on the same element, overwrites version.
      for (p = 0; p < n.length; p++) {
        if ((s = n[p].getAttribute("generator")) != null) {
          // Only a generator starting with the expected prefix is parsed; the text after its first
          // dot is split, so a suffix of 3.12.4 gives parts [3, 12, 4] and version 300000 + 12000
          // + 4 = 312004. Any other generator leaves parts null and version unchanged.
          if (s.startsWith("JavaView v.")) {
            s = s.substring(s.indexOf(".") + 1);
            parts = StringUtil.splitString(s, '.');
          } else {
            parts = null;
          }
          // More than three parts skips the generator entirely. Only the third part is guarded
          // against non-numeric text, so a suffix like 3.12.beta still yields 312000, and a single
          // part 5 yields 500000.
          if ((parts != null) && (parts.length <= 3)) {
            for (q = 0; q < parts.length; q++) {
              if (q == 0) {
                version = 100000 * Integer.parseInt(parts[q]);
              } else if (q == 1) {
                version += 1000 * Integer.parseInt(parts[q]);
              } else if (q == 2) {
                try {
                  version += Integer.parseInt(parts[q]);
                } catch (NumberFormatException e) {
                }
              }
            }
          }
        }
        if ((s = n[p].getAttribute("dtd")) != null) {
          // The dtd attribute replaces version for any number of parts: 1.0.9 gives 100009, and
          // parts beyond the third are stored in dtd but not added. Every part is also parsed into
          // dtd, so any non-numeric part throws here.
          if ((parts = StringUtil.splitString(s, '.')) != null) {
            if (parts.length > 0) {
              dtd = new int[parts.length];
              for (q = 0; q < parts.length; q++) {
                if (q == 0) {
                  version = 100000 * Integer.parseInt(parts[q]);
                } else if (q == 1) {
                  version += 1000 * Integer.parseInt(parts[q]);
                } else if (q == 2) {
                  version += Integer.parseInt(parts[q]);
                }
                dtd[q] = Integer.parseInt(parts[q]);
              }
              // compare with the default version numbers
              defaults = AppConfig.getDefaultsFor(12);
              // Math.min(1, ...) limits the comparison with the defaults to the leading component.
              for (q = 0; q < Math.min(1, parts.length); q++) {
                if (defaults[q] != dtd[q]) {
                  if (defaults[q] > dtd[q]) {
                  }
                  break;
                }
              }
            }
          }
        }
      }
    }

    String title = null, tag = null;
    // A missing version element gives the fixed pair "0.0" and "dump"; otherwise the element text
    // and its type attribute are used, and either may be null.
    if ((n2 = NodeReader.findNode(t, "version")) == null) {
      versionText = "0.0";
      versionType = "dump";
    } else {
      versionText = n2.getText();
      versionType = n2.getAttribute("type");
    }
    title = NodeReader.getValue(t, "title");
    // The abstract is taken from a description child whenever one exists, even if that child has
    // no abstract; only without a description is the root searched directly.
    if ((n2 = NodeReader.findNode(t, "description")) != null) {
      tag = NodeReader.getValue(n2, "abstract");
    } else {
      tag = NodeReader.getValue(t, "abstract");
    }
    // From here on t points at the displays element rather than the root.
    if ((t = NodeReader.findNode(t, "displays")) == null) {
      return null;
    }
    //
    // displays
    //
    names = new String[] {
      "tag", "name"};
    n = NodeReader.getChildren(t, "display");
    if ((n == null) || (n.length == 0)) {
      return null;
    }
    // The result has exactly one entry per display element, in document order, and the
    // document-level version text, version type and abstract are passed to each.
    displays = new ChartStyle[n.length];
    for (int i = 0; i < n.length; i++) {
      display = new ChartStyle(1);
      displays[i] = display;
      display.onDescriptionChanged(versionText);
      display.onSubtitleChanged(versionType);
      display.onTagChanged(tag);

      String name = n[i].getAttribute("name");
      // The document title overrides the display name for setDisplayName, while setName always
      // receives the display's own name attribute, which may be null.
      if (title != null) {
        display.setDisplayName(title);
      } else if (name != null) {
        display.setDisplayName(name);
      }
      display.setName(name);

      // appearance
      applyFlag(display, 1,
                n[i].getAttribute("antiAlias"));
      applyFlag(display, 4,
                n[i].getAttribute("autoRotate"));
      applyFlag(display, 5,
                n[i].getAttribute("axes"));
      applyFlag(display, 6,
                n[i].getAttribute("axesLabel"));
      applyFlag(display, 11,
                n[i].getAttribute("border"));
      applyFlag(display, 12,
                n[i].getAttribute("boundingBox"));
      applyFlag(display, 13,
                n[i].getAttribute("center"));
      applyFlag(display, 44,
                n[i].getAttribute("clearScreen"));
      applyFlag(display, 34,
                n[i].getAttribute("copyright"));
      applyFlag(display, 14,
                n[i].getAttribute("cross"));
      applyFlag(display, 15,
                n[i].getAttribute("depthcue"));
      applyFlag(display, 16,
                n[i].getAttribute("doubleBuffer"));
      applyFlag(display, 17,
                n[i].getAttribute("drawing"));
      applyFlag(display, 18,
                n[i].getAttribute("edgeAura"));
      applyFlag(display, 40,
                n[i].getAttribute("edgesOnce"));
      applyFlag(display, 46,
                n[i].getAttribute("fillDisplay"));
      applyFlag(display, 20,
                n[i].getAttribute("frame"));
      applyFlag(display, 21,
                n[i].getAttribute("info"));
      applyFlag(display, 39,
                n[i].getAttribute("integerPick"));
      applyFlag(display, 23,
                n[i].getAttribute("magnet"));
      applyFlag(display, 47,
                n[i].getAttribute("scenegraph"));
      applyFlag(display, 24,
                n[i].getAttribute("single"));
      applyFlag(display, 25,
                n[i].getAttribute("sorting"));
      applyFlag(display, 33,
                n[i].getAttribute("title"));
      applyFlag(display, 26,
                n[i].getAttribute("visible"));
      applyFlag(display, 27,
                n[i].getAttribute("xyGrid"));
      applyFlag(display, 28,
                n[i].getAttribute("xzGrid"));
      applyFlag(display, 29,
                n[i].getAttribute("yzGrid"));
      applyFlag(display, 30,
                n[i].getAttribute("zBuffer"));

      // 3dLook and thickLook both drive flag 37; thickLook is applied second and wins when both
      // are given, while a missing thickLook leaves the 3dLook value in place.
      s = n[i].getAttribute("3dLook");
      if (s != null) {
        applyFlag(display, 37, s);
      }
      applyFlag(display, 37,
                n[i].getAttribute("thickLook"));
      applyFlag(display, 38,
                n[i].getAttribute("adaptiveSize"));

      //
      // axes
      //
      n2 = NodeReader.findNode(n[i], "axes");
      // Settings in the axes element are applied after the display-level attributes, so for
      // example visible="show" here turns flag 5 on even if the display's axes attribute cleared
      // it.
      if (n2 != null) {
        s = n2.getAttribute("longHash");
        // longHash must be exactly six characters; each position is true only for t or T, so
        // TtfFtx gives true, true, false, false, true, false. Any other length is ignored.
        if ((s != null) && (s.length() == 6)) {
          axesLongHash = new boolean[6];
          s = s.toLowerCase();
          for (p = 0; p < 6; p++) {
            axesLongHash[p] = (s.charAt(p) == 't');
          }
          display.setFlags(axesLongHash);
        }
        s = n2.getAttribute("dim");
        // Only the literal 2 selects a two-dimensional grid; any other or missing value means 3.
        if ((s != null) && s.equalsIgnoreCase("2")) {
          dim = 2;
        } else {
          dim = 3;
        }
        s = n2.getAttribute("visible");
        if ((s != null) && s.equalsIgnoreCase("show")) {
          display.setFlag(5, true);
        }
        // These auto settings are only ever switched off here, by hide; other values leave them
        // unchanged.
        s = n2.getAttribute("autoBounds");
        if ((s != null) && s.equalsIgnoreCase("hide")) {
          display.setFlag(42, false);
        }
        // autoConfigure is consulted only when autoHashing is absent.
        s = n2.getAttribute("autoHashing");
        if (s == null) {
          s = n2.getAttribute("autoConfigure");
        }
        if ((s != null) && s.equalsIgnoreCase("hide")) {
          display.setFlag(41, false);
        }
        s = n2.getAttribute("autoLayout");
        if ((s != null) && s.equalsIgnoreCase("hide")) {
          display.setFlag(43, false);
        }
        // An unknown coordSystem name leaves the group mode unchanged.
        s = n2.getAttribute("coordSystem");
        if (s != null) {
          if (s.equalsIgnoreCase("adjust")) {
            display.setGroupMode(0);
          } else if (s.equalsIgnoreCase("scene")) {
            display.setGroupMode(1);
          } else if (s.equalsIgnoreCase("model")) {
            display.setGroupMode(2);
          } else if (s.equalsIgnoreCase("ambient")) {
            display.setGroupMode(3);
          }
        }

        // grid style
        s = n2.getAttribute("type");
        // Type defaults to center and span to xy. bndbox gives 9 in 2D and 2 in 3D; center gives
        // 3, 4 or 5 for xy, yz or zx in 2D and 0 in 3D; corner gives 6, 7 or 8 in 2D and 1 in 3D.
        // Span only matters in 2D, and an unknown span or type sets nothing.
        if (s == null) {
          s = "center";
        }
        s2 = n2.getAttribute("span");
        if (s2 == null) {
          s2 = "xy";
        }
        if (s.equalsIgnoreCase("bndbox")) {
          if (dim == 2) {
            display.setGridType(9);
          } else {
            display.setGridType(2);
          }
        } else if (s.equalsIgnoreCase("center")) {
          if (dim == 2) {
            if (s2.equalsIgnoreCase("xy")) {
              display.setGridType(3);
            } else if (s2.equalsIgnoreCase("yz")) {
              display.setGridType(4);
            } else if (s2.equalsIgnoreCase("zx")) {
              display.setGridType(5);
            }
          } else {
            display.setGridType(0);
          }
        } else if (s.equalsIgnoreCase("corner")) {
          if (dim == 2) {
            if (s2.equalsIgnoreCase("xy")) {
              display.setGridType(6);
            } else if (s2.equalsIgnoreCase("yz")) {
              display.setGridType(7);
            } else if (s2.equalsIgnoreCase("zx")) {
              display.setGridType(8);
            }
          } else {
            display.setGridType(1);
          }
        }

        // axesSpecs
        n3 = NodeReader.getChildren(n2, "ruler");
        if (n3 != null) {
          // The ruler count is set before the per-ruler setters, which index by q; p is reused as
          // the loop bound.
          display.setPointCount(p = n3.length);
          for (q = 0; q < p; q++) {
            s = n3[q].getAttribute("name");
            if (s != null) {
              display.setPointText(q, s);
            }
            s = n3[q].getAttribute("mode");
            if (s != null) {
              // A mode other than fixed or partitioned leaves the color index unchanged.
              if (s.equalsIgnoreCase("fixed")) {
                display.setPointColorIndex(q, 0);
              } else if (s.equalsIgnoreCase("partitioned")) {
                display.setPointColorIndex(q, 1);
              }
            }
            // Flags compared with show default to false when missing; those negated against hide
            // (numbers, major and minor ticks, visible) default to true.
            display.setPointFlagA(q, matchesAttr(n3[q], "arrow",
                                                 "show"));
            display.setPointLabelVisible(q, matchesAttr(n3[q],
                                                        "label", "show"));
            display.setPointFlagB(q, !matchesAttr(n3[q],
                                                  "numbers", "hide"));
            display.setPointFlagC(q, matchesAttr(n3[q],
                                                 "hashsNormal", "show"));
            display.setPointFlagD(q, matchesAttr(n3[q],
                                                 "hashsUp", "show"));
            display.setPointFlagE(q, !matchesAttr(n3[q],
                                                  "ticksMajor", "hide"));
            display.setPointFlagF(q, !matchesAttr(n3[q],
                                                  "ticksMinor", "hide"));
            display.setPointVisible(q, !matchesAttr(n3[q],
                                                    "visible", "hide"));
            // A parsed value of exactly 0.0 is treated like a missing one and leaves the current
            // setting, so these numeric fields are not set to zero from the document.
            if ((a = NodeReader.getDouble(n3[q], "minValue")) != 0.0) {
              display.setPointX(q, a);
            }
            if ((a = NodeReader.getDouble(n3[q], "maxValue")) != 0.0) {
              display.setPointY(q, a);
            }
            if ((a = NodeReader.getDouble(n3[q], "minorUnit")) != 0.0) {
              display.setPointWidth(q, a);
            }
            if ((a = NodeReader.getDouble(n3[q], "majorUnit")) != 0.0) {
              display.setPointHeight(q, a);
            }
            if (n3[q].hasChild("majorHashings")
                && !n3[q].hasChild("minorHashings")) {}
            // Hash counts follow the same rule: 0 leaves the existing count.
            if ((o = NodeReader.getInt(n3[q], "minorHashings")) != 0) {
              display.setPointAxisB(q, o);
            }
            if ((o = NodeReader.getInt(n3[q], "majorHashings")) != 0) {
              display.setPointAxisA(q, o);
            }
            if ((color = GeometryUtil.readNamedColor(n3[q], "color")) != null) {
              display.setPointColor(q, color);
            }
            if ((a = NodeReader.getDouble(n3[q], "thickness")) != 0.0) {
              display.setPointScale(q, a);
            }
          }
        }
      }

      //
      // boundingBox
      //
      n2 = NodeReader.findNode(n[i], "bndbox");
      if (n2 != null) {
        // visible here can only turn the bounding box flag 12 on, never off.
        if ((s = n2.getAttribute("visible")) != null) {
          if (s.equalsIgnoreCase("show")) {
            display.setFlag(12, true);
          }
        }
        if ((color = GeometryUtil.readNamedColor(n2, "color")) != null) {
          display.setTint(color);
        }
        if ((a = NodeReader.getDouble(n2, "thickness")) != 0.0) {
          display.setScale(a);
        }
      }

      //
      // boxRatio
      //
      n2 = NodeReader.findNode(n[i], "boxRatio");
      if (n2 != null) {
        if ((s = n2.getAttribute("visible")) != null) {
          if (s.equalsIgnoreCase("show")) {
            display.setFlag(35, true);
          }
        }
        // The box ratio vector is read from the element itself, with no child name, and stored as
        // the origin.
        if ((v = GeometryUtil.readVector(n2, null)) != null) {
          display.setOrigin(v);
        }
      }

      //
      // clipRange
      //
      n2 = NodeReader.findNode(n[i], "clipRange");
      if (n2 != null) {
        // Axis letters are matched by their position in this string, case-sensitively.
        String coords = "XYZ";
        if ((s = n2.getAttribute("autoBounds")) != null) {
          if (s.equalsIgnoreCase("hide")) {
            display.setFlag(45, false);
          }
        }
        if ((s = n2.getAttribute("select")) != null) {
          // indexOf matches substrings, so Y gives 1, Z gives 2 and XY gives 0; a lowercase or
          // unknown letter gives -1 and falls back to 0.
          p = coords.indexOf(s);
          if (p < 0) {
            p = 0;
          }
          display.setRangeIndex(p);
        }
        if ((s = n2.getAttribute("visible")) != null) {
          if (s.equalsIgnoreCase("show")) {
            display.setFlag(36, true);
          }
        }
        n3 = NodeReader.getChildren(n2, "range");
        if ((n3 != null) && (n3.length > 0)) {
          for (p = 0; p < n3.length; p++) {
            s = n3[p].getAttribute("type");
            // A range without a usable type takes its position among the range children, so the
            // second untyped range goes to index 1. Only two-component vectors are applied; others
            // are skipped.
            q = (s == null) ? -1 : coords.indexOf(s);
            if (q < 0) {
              q = p;
            }
            v = GeometryUtil.readVector(n3[p], null);
            if ((v != null) && (v.size() == 2)) {
              display.setRange(q, v.data);
            }
          }
        }
      }

      //
      // cameras
      //
      n2 = NodeReader.findNode(n[i], "cameras");
      if (n2 != null) {
        s = n2.getAttribute("select");
        o = -1;
        // The selected projection is found by exact, case-sensitive match against projectionNames,
        // either bare or followed by " Projection"; no match, or no select, falls back to index 0.
        // The loop condition stops at once when s is null.
        for (p = 0; s != null && p < ProjectionView.projectionNames.length; p++) {
          if (s.equals(ProjectionView.projectionNames[p])) {
            o = p;
            break;
          } else if (s
                     .equals(ProjectionView.projectionNames[p] + " Projection")) {
            o = p;
            break;
          }
        }
        if (o == -1) {
          o = 0;
        }
        // setTotalCount receives the matched projection index.
        display.setTotalCount(o);
        n3 = NodeReader.getChildren(n2, "camera");
        if (n3 != null) {
          // The camera count is set before the indexed item setters below.
          display.setItemCount(n3.length);
          for (p = 0; p < n3.length; p++) {
            s = n3[p].getAttribute("name");
            if (s != null) {
              display.setItemName(p, s);
            }
            s = n3[p].getAttribute("sceneRatio");
            if (s != null) {
              if (s.equalsIgnoreCase("show")) {
                display.setItemVisible(p, true);
              }
            }
            // Each camera's projection uses the same lookup and index-0 fallback as select above.
            s = n3[p].getAttribute("projection");
            o = -1;
            for (q = 0; s != null && q < ProjectionView.projectionNames.length; q++) {
              if (s.equals(ProjectionView.projectionNames[q])) {
                o = q;
                break;
              } else if (s
                         .equals(ProjectionView.projectionNames[q] +
                             " Projection")) {
                o = q;
                break;
              }
            }
            if (o == -1) {
              o = 0;
            }
            display.setItemValue(p, o);
            v = GeometryUtil.readNamedVector(n3[p], "position", names);
            if (v != null) {
              display.setItemLow(p, v);
            }
            v = GeometryUtil.readNamedVector(n3[p], "interest", names);
            if (v != null) {
              display.setItemHigh(p, v);
            }
            a = NodeReader.getDouble(n3[p], "fieldOfView");
            // A field of view of exactly 53.13 is stored as 0; every other value, including 0.0,
            // is passed on as read.
            if (a == 53.13) {
              display.setItemMajor(p, 0);
            } else {
              display.setItemMajor(p, a);
            }
            if ((a = NodeReader.getDouble(n3[p], "roll")) != 0.0) {
              display.setItemMinor(p, a);
            }
            n4 = NodeReader.findNode(n3[p], "clipping");
            if (n4 != null) {
              // Clipping is only switched on, by enable show, never off.
              if ((s2 = n4.getAttribute("enable")) != null) {
                if (s2.equalsIgnoreCase("show")) {
                  display.setItemFlagA(p, true);
                }
              }
              if ((a = NodeReader.getDouble(n3[p], "near")) != 0.0) {
                display.setItemWidthA(p, a);
              }
              if ((a = NodeReader.getDouble(n3[p], "far")) != 0.0) {
                display.setItemWidthB(p, a);
              }
            }

          }
        }
      }

      //
      // lights
      //
      n2 = NodeReader.findNode(n[i], "lights");
      if (n2 != null) {
        // lightingModel is compared case-sensitively: Material gives 0, Light or Lighting gives 1,
        // any other text leaves the index unchanged, and a missing attribute gives 0.
        s = n2.getAttribute("lightingModel");
        if (s != null) {
          if (s.equals("Material")) {
            display.setActiveIndex(0);
          } else if (s.equals("Light")) {
            display.setActiveIndex(1);
          } else if (s.equals("Lighting")) {
            display.setActiveIndex(1);
          }
        } else {
          display.setActiveIndex(0);
        }
        s = n2.getAttribute("select");
        if (s != null) {
          // A non-numeric select throws NumberFormatException out of parseDisplays.
          o = Integer.parseInt(s);
          display.setSelectedSeries(o);
        }
        n3 = NodeReader.getChildren(n2, "light");
        if (n3 != null) {
          // The light count is set before the per-light setters indexed by p.
          display.setSeriesCount(n3.length);
          for (p = 0; p < n3.length; p++) {
            s = n3[p].getAttribute("name");
            if (s != null) {
              display.setSeriesName(p, s);
            }
            // type is kept in its own variable because it is checked again below for the head and
            // sky cases, after s has been reused.
            String type = n3[p].getAttribute("type");
            if (type != null) {
              if (type.equalsIgnoreCase("ambient")) {
                display.setSeriesType(p, 0);
              } else if (type.equalsIgnoreCase("direction")) {
                display.setSeriesType(p, 1);
              } else if (type.equalsIgnoreCase("point")) {
                display.setSeriesType(p, 2);
              } else if (type.equalsIgnoreCase("spot")) {
                display.setSeriesType(p, 3);
              } else if (type.equalsIgnoreCase("shadow")) {
                display.setSeriesType(p, 4);
              } else if (type.equalsIgnoreCase("head")) {
                display.setSeriesType(p, 5);
              } else if (type.equalsIgnoreCase("sky")) {
                display.setSeriesType(p, 6);
              } else { // all other types: direction
                display.setSeriesType(p, 1);
              }
            } else { // no type: direction
              display.setSeriesType(p, 1);
            }
            // highlight is on only for the word on, ignoring case; other text turns it off and
            // absence leaves it.
            if ((s = n3[p].getAttribute("highlight")) != null) {
              display.setSeriesFlagC(p,
                                     s.equalsIgnoreCase("on"));
            }
            s = n3[p].getAttribute("reference");
            // Any reference other than camera gives style 0.
            if (s != null) {
              if (s.equalsIgnoreCase("camera")) {
                display.setSeriesStyle(p, 1);
              } else if (s.equalsIgnoreCase("scene")) {
                display.setSeriesStyle(p, 0);
              } else {
                display.setSeriesStyle(p, 0);
              }
            }
            s = n3[p].getAttribute("shading");
            if (s != null) {
              if (s.equalsIgnoreCase("symmetric")) {
                display.setSeriesIndex(p, 0);
              } else if (s.equalsIgnoreCase("halfSphere")) {
                display.setSeriesIndex(p, 1);
              } else if (s.equalsIgnoreCase("fullSphere")) {
                display.setSeriesIndex(p, 2);
              } else {
                display.setSeriesStyle(p, 0);
              }
            }
            // switch defaults to on when missing, while visible defaults to off.
            s = n3[p].getAttribute("switch");
            display.setSeriesFlagA(p, (s == null) ? true :
                                   s.equalsIgnoreCase("on"));
            s = n3[p].getAttribute("visible");
            display.setSeriesFlagB(p, (s == null) ? false :
                                   s.equalsIgnoreCase("show"));
            // For documents older than 110000 (dtd 1.0.9 gives 100009), head and sky lights ignore
            // their position and interest and get position (0, 0, 10) aimed at the origin, with
            // style 1 for head and 0 for sky, overriding the reference and shading read above. A
            // document without meta data keeps version at Integer.MAX_VALUE and takes the else
            // branch.
            if ((type != null) &&
                type.equalsIgnoreCase("head") &&
                (version < 110000)) {
              display.setSeriesStyle(p, 1);
              display.setSeriesIndex(p, 0);
              display.setSeriesLow(
                p, new PdVector(0.0, 0.0, 10.0));
              display.setSeriesHigh(
                p, new PdVector(0.0, 0.0, 0.0));
            } else if ((type != null) &&
                       type.equalsIgnoreCase("sky") &&
                       (version < 110000)) {
              display.setSeriesStyle(p, 0);
              display.setSeriesIndex(p, 0);
              display.setSeriesLow(
                p, new PdVector(0.0, 0.0, 10.0));
              display.setSeriesHigh(
                p, new PdVector(0.0, 0.0, 0.0));
            } else {
              v = GeometryUtil.readNamedVector(n3[p], "position",
                                          names);
              if (v != null) {
                display.setSeriesLow(p, v);
              }
              v = GeometryUtil.readNamedVector(n3[p], "interest",
                                          names);
              if (v != null) {
                display.setSeriesHigh(p, v);
              }
            }
            if ((color = GeometryUtil.readNamedColor(n3[p], "color")) != null) {
              display.setSeriesColor(p, color);
            }
            // Intensity is applied unconditionally, with whatever getDouble returns for the light.
            a = NodeReader.getDouble(n3[p], "intensity");
            display.setSeriesAlpha(p, a);
            // These four values are set only when their child exists, so unlike the != 0.0 checks
            // elsewhere an explicit 0 is honoured here.
            if (n3[p].hasChild("angle")) {
              a = NodeReader.getDouble(n3[p], "angle");
              display.setSeriesMinA(p, a);
            }
            if (n3[p].hasChild("corona")) {
              a = NodeReader.getDouble(n3[p], "corona");
              display.setSeriesMinB(p, a);
            }
            if (n3[p].hasChild("exponent")) {
              a = NodeReader.getDouble(n3[p], "exponent");
              display.setSeriesMaxA(p, a);
            }
            if (n3[p].hasChild("falloff")) {
              a = NodeReader.getDouble(n3[p], "falloff");
              display.setSeriesMaxB(p, a);
            }
          }
        }
      }

      //
      // transform
      //
      n2 = NodeReader.findNode(n[i], "transform");
      if (n2 != null) {
        // An unknown majorMode leaves the orientation unchanged.
        s = n2.getAttribute("majorMode");
        if (s != null) {
          if (s.equalsIgnoreCase("rotate")) {
            display.setOrientation(0);
          } else if (s.equalsIgnoreCase("rotate-xy")) {
            display.setOrientation(17);
          } else if (s.equalsIgnoreCase("scale")) {
            display.setOrientation(1);
          } else if (s.equalsIgnoreCase("translate")) {
            display.setOrientation(3);
          } else if (s.equalsIgnoreCase("translate-z")) {
            display.setOrientation(4);
          } else if (s.equalsIgnoreCase("initial")) {
            display.setOrientation(6);
          } else if (s.equalsIgnoreCase("pick")) {
            display.setOrientation(5);
          }
        }
        // localTransform and directSelect can only switch flags 31 and 32 on.
        if ((s = n2.getAttribute("localTransform"))
            != null) {
          if (s.equalsIgnoreCase("show")) {
            display.setFlag(31, true);
          }
        }
        if ((s = n2.getAttribute("directSelect"))
            != null) {
          if (s.equalsIgnoreCase("show")) {
            display.setFlag(32, true);
          }
        }
        if ((s = n2.getAttribute("mode")) != null) {
          if (s.equalsIgnoreCase("camera")) {
            display.setModeFlags(0); // CAMERA
          } else if (s.equalsIgnoreCase("model")) {
            display.setModeFlags(1); // MODEL
          } else if (s.equalsIgnoreCase("ambient")) {
            display.setModeFlags(2); // AMBIENT
          }
        }
      }

      //
      // background
      //
      n2 = NodeReader.findNode(n[i], "background");
      if (n2 != null) {
        if ((color = GeometryUtil.readNamedColor(n2, "color")) != null) {
          display.setBackground(color);
        }
        s = n2.getAttribute("image");
        // Whenever a background element exists, flag 10 is rewritten: on only for image show, off
        // when the attribute is missing or holds anything else.
        display.setFlag(10,
                        s != null && s.equalsIgnoreCase("show"));
        // imageFit values center, fit, resize and tesselate map to 0 through 3; other values
        // change nothing.
        if ((s = n2.getAttribute("imageFit")) != null) {
          if (s.equalsIgnoreCase("center")) {
            display.setBorderWidth(0);
          } else if (s.equalsIgnoreCase("fit")) {
            display.setBorderWidth(1);
          } else if (s.equalsIgnoreCase("resize")) {
            display.setBorderWidth(2);
          } else if (s.equalsIgnoreCase("tesselate")) {
            display.setBorderWidth(3);
          }
        }
        // The image location is the text of background/image/url and is stored with setTitle.
        if ((n4 = NodeReader.findNode(n2, "image")) != null) {
          if ( (n4 = NodeReader.findNode(n4, "url")) != null) {
            display.setTitle(n4.getText());
          }
        }
      }
      //
      // foreground
      //
      n2 = NodeReader.findNode(n[i], "foreground");
      if (n2 != null) {
        if ((color = GeometryUtil.readNamedColor(n2, "color")) != null) {
          display.setForeground(color);
        }
        s = n2.getAttribute("image");
        // Mirrors the background handling, using flag 19, setLineStyle and setCaption.
        display.setFlag(19, s != null && s.equalsIgnoreCase("show"));
        if ((s = n2.getAttribute("imageFit")) != null) {
          if (s.equalsIgnoreCase("center")) {
            display.setLineStyle(0);
          } else if (s.equalsIgnoreCase("fit")) {
            display.setLineStyle(1);
          } else if (s.equalsIgnoreCase("resize")) {
            display.setLineStyle(2);
          } else if (s.equalsIgnoreCase("tesselate")) {
            display.setLineStyle(3);
          }
        }
        if ((n4 = NodeReader.findNode(n2, "image")) != null) {
          if ( (n4 = NodeReader.findNode(n4, "url")) != null) {
            display.setCaption(n4.getText());
          }
        }
      }

      //
      // window
      //
      n2 = NodeReader.findNode(n[i], "window");
      if (n2 != null) {
        // The location is set only when an x child exists; y is then read whether or not it is
        // present. Both are scaled, so x 120 at scale 2 gives 240.
        if (NodeReader.findNode(n2, "x") != null) {
          p = NodeReader.getInt(n2, "x") * scale;
          q = NodeReader.getInt(n2, "y") * scale;
          display.setLocation(new Point(p, q));
        }
        // The size is set whenever a window element exists, even without width or height children,
        // using whatever getInt returns.
        p = NodeReader.getInt(n2, "width") * scale;
        q = NodeReader.getInt(n2, "height") * scale;
        display.setSize(new Dimension(p, q));
      }

    }
    return displays;
  }

  /**
   * Returns null for a null reader or when readXmlDocument yields no tree; otherwise returns what
   * parseDisplays returns, including null.
   */
  public ChartStyle[] parseReader(BufferedReader reader) {
    NodeReader nodeReader;
    ChartStyle[] displays;

    if (reader == null) {
      return null;
    }
    if ( (nodeReader = GeometryUtil.readXmlDocument(reader)) == null) {
      return null;
    }
    if ( (displays = parseDisplays(nodeReader)) == null) {
      return null;
    }
    return displays;
  }

  /**
   * A new ViewParser is created per call, so version starts at Integer.MAX_VALUE and scale is read
   * fresh.
   */
  static public ChartStyle[] parseFile(String fileName) {
    BufferedReader reader;
    ChartStyle[] display;
    String[] tag;

    if ( (reader = GeometryUtil.openReader(fileName)) == null) {
      return null;
    }
    display = (new ViewParser()).parseReader(reader);
    // The reader is closed after parsing; a failure to close is ignored and does not change the
    // result.
    try {
      reader.close();
    }
    catch (IOException e) {}
    // A null or empty result is returned as is, without tags.
    if ((display == null) || (display.length <= 0)) {
      return display;
    }
    // Every display receives the same one-element array holding the file's base name from
    // GeometryUtil.getBaseName.
    tag = new String[] {
        GeometryUtil.getBaseName(fileName)};
    for (int i = 0; i < display.length; i++) {
      display[i].setTags(tag);
    }
    return display;
  }

}
