/*
 * Rasterizes polygon faces into an integer ARGB frame buffer, with a per-row depth buffer,
 * optional texture lookup and several per-pixel shading modes. clipPolygon cuts a face's vertex
 * loop against the minDepth..farClip range. At each cut it interpolates cached vectors, three
 * colour attributes and six shading terms, and its outputs have the shape that fillPolygon takes.
 * fillPolygon traces every edge through rasterizeLine into clipVertices, then pairs entries from
 * the front and back of that list into scanlines that drawSpan fills. All spans share the mode
 * flags and the scratch arrays colorAccum, colorStep, capIndices and capCounts. Pixels whose top
 * byte is 0xFE act as markers that a pass either blends or resets to alphaMask.
 */
import java.awt.Dimension;

public final class MeshPainter extends SurfaceModel {
	/**
	 * Divisor in the gradient factor 255 * grad / depthScale, so it must be non-zero whenever
	 * gradient shading is active.
	 */
	public int depthScale = 1;
	public int[] colorIndices;
	public int columns, rows;
	public int textureWidthScaled, textureHeightScaled;
	public Vector[] cachedVectors;
	public Vector[] clipVertices;
	public int[][] vertexAttributes;
	public int[][] vertexTexCoords;
	public Vector outline;
	/**
	 * width is both the row stride of frameBuffer and the right clipping bound; screenHeight
	 * bounds the rows.
	 */
	public int width, screenHeight;
	/**
	 * Top byte written over a 0xFE marker when a marked pixel is resolved; the pixel's RGB is
	 * kept.
	 */
	public int alphaMask;

	public static int defaultColor = 0xFF000000;
	public static int baseColor = 0x000000;

	public int alphaLevel;
	public boolean depthCueing;

	public Vector[] vertices;
	public int[][] cornerLists;
	public int[][] ambientTables;
	public Vector[] neighbourVectors;
	public int[] faceFlags;
	public int[] edgeFlags;
	public double[] weights;
	/**
	 * colorAccum/colorStep (3 entries) and capIndices/capCounts (6 entries) are overwritten at the
	 * start of every span, so they only carry values within one drawSpan call.
	 */
	public int[] colorAccum;
	public int[] colorStep;
	public int[] capIndices;
	public int[] capCounts;
	public boolean flatShading2;
	public boolean hasTint = false;
	public boolean gradientPerFace;
	public boolean flatShade;
	public int fadeDistance = 200;

	public boolean clipped;

	/**
	 * Row-major, indexed y * width + x.
	 */
	public int[] frameBuffer;
	public boolean autoRescale;
	public double minDepth, farClip;
	public ChartView camera;
	public Dimension minSize;

	/**
	 * Indexed [y][x]; a larger stored value wins the depth test.
	 */
	public int[][] depthBuffer2;

	public boolean drawingPass = false;
	public boolean drawBorder2 = false;
	public boolean drawingFilled = false;
	public boolean drawingShaded = false;
	public boolean showBackFaces = false;
	public Vector[] cornerVectors;
	public boolean antiAliased = false;
	public boolean cacheFlag;

	public int blendMode = 0;
	public boolean fillShape = false;
	public int[] ambientChannels = new int[3];
	public int[] diffuseChannels = new int[3];
	public int colorMask = 0xFF000000;
	public int fillColor2 = 0xFF000000;
	/**
	 * Margin used in every depth comparison; a pixel only replaces the stored depth when it is
	 * more than this beyond it.
	 */
	public int depthTolerance = 5 * ProjectionView.baseSteps;
	public boolean edgeOnly = false;

	/**
	 * Fills one scanline between two edge points. Depth, texture coordinates, gradient and shading
	 * terms step linearly from the left end, each by an integer delta divided by the signed
	 * length. For example, z going from 40 to 100 over 7 pixels steps by 8 and reaches only 96.
	 */
	private void drawSpan(int x1, int y, int z1, int x2, int y2, int z2,
			int[] attrs1, int[] attrs2, int[] tex1, int[] tex2,
			int[] face1, int[] face2, int clipOff1, int clipOff2) {
		// Rows outside the buffer, and spans lying wholly left or right of it, draw nothing; spans
		// that are partly visible are clipped pixel by pixel below.
		if (y < 0 || y >= screenHeight)
			return;
		if ((x1 < 0 && x2 < 0) || (x1 >= width && x2 >= width))
			return;

		int subPixel = 0;
		// Gradient shading needs autoRescale, and it is skipped in plain filled mode unless
		// drawingShaded is also set.
		boolean calcGrad = autoRescale && (!drawingFilled || drawingShaded);
		int zStep = 0;
		int clipTexU1 = 0, clipTexDU = 0, halfTexDU = 0;
		int clipTexV1 = 0, clipTexDV = 0, halfTexDV = 0;
		int clipGrad1 = 0, clipGradDelta = 0;
		int gradLeft = 0, gradRight = 0;

		if (calcGrad) {
			if (cacheFlag) {
				gradLeft = face1[2];
				gradRight = face2[2];
			} else {
				// Weights 20% of depthScale and 80% of the depth above camera.minZ; e.g.
				// depthScale 100 and z - minZ = 50 give (200 + 400) / 10 = 60.
				gradLeft = (2 * depthScale + 8 * (z1 - camera.minZ)) / 10;
				gradRight = (2 * depthScale + 8 * (z2 - camera.minZ)) / 10;
			}
		}

		int length = x2 - x1;
		int skipped = 0;
		int row = y;
		int rowStart = y * width;
		int bufIdx;
		int curZ;
		int curX;

		// Start from the leftmost end of the span
		if (length >= 0) {
			bufIdx = rowStart + x1;
			if (cacheFlag) {
				clipTexU1 = face1[0];
				clipTexV1 = face1[1];
			}
			if (calcGrad) {
				clipGrad1 = gradLeft;
			}
			curZ = z1;
			curX = x1;
			if (flatShading2) {
				for (int idx = 0; idx < 3; idx++) {
					colorAccum[idx] = attrs1[idx];
				}
			}
			if (gradientPerFace) {
				for (int idx = 0; idx < 6; idx++) {
					capIndices[idx] = tex1[idx];
				}
			}
		} else {
			// When x2 lies left of x1, the walk starts at x2, so the clip offsets are swapped to
			// stay tied to the left and right ends.
			bufIdx = rowStart + x2;
			if (cacheFlag) {
				clipTexU1 = face2[0];
				clipTexV1 = face2[1];
			}
			if (calcGrad) {
				clipGrad1 = gradRight;
			}
			curZ = z2;
			curX = x2;
			int tmp = clipOff1;
			clipOff1 = clipOff2;
			clipOff2 = tmp;
			if (flatShading2) {
				for (int idx = 0; idx < 3; idx++) {
					colorAccum[idx] = attrs2[idx];
				}
			}
			if (gradientPerFace) {
				for (int idx = 0; idx < 6; idx++) {
					capIndices[idx] = tex2[idx];
				}
			}
		}

		if (length != 0) {
			if (cacheFlag) {
				clipTexDU = (face2[0] - face1[0]) / length;
				clipTexDV = (face2[1] - face1[1]) / length;
			}
			if (calcGrad) {
				clipGradDelta = (gradRight - gradLeft) / length;
			}
			// A negative length also flips the sign of each delta, so stepping from the x2 end
			// still runs rightward; e.g. x 10→4 and z 100→40 give length -6 and zStep (40 - 100) /
			// -6 = 10, starting at 40.
			zStep = (z2 - z1) / length;

			if (flatShading2) {
				for (int k = 0; k < 3; k++)
					colorStep[k] = (attrs2[k] - attrs1[k]) / length;
			}
			if (gradientPerFace) {
				for (int k = 0; k < 6; k++)
					capCounts[k] = (tex2[k] - tex1[k]) / length;
			}
			if (length < 0)
				length = -length;
		} else {
			if (flatShading2) {
				for (int k = 0; k < 3; k++)
					colorStep[k] = 0;
			}
			if (gradientPerFace) {
				for (int k = 0; k < 6; k++)
					capCounts[k] = 0;
			}
		}

		// Half of each per-pixel texture step, handed to smoothPixel in whole texels (>> 20).
		if (cacheFlag && offsetX != 0) {
			halfTexDU = clipTexDU >> 1;
			halfTexDV = clipTexDV >> 1;
		}

		// Counts the pixels still to visit: both ends inclusive, plus the right clip offset.
		int remaining = length + clipOff2;

		// Skip the clipped pixels at the start of the span
		if (clipOff1 > 0) {
			// Leading clipped pixels advance every interpolant without drawing, so the first drawn
			// pixel carries the values it would have had.
			for (int step = 0; step < clipOff1; step++) {
				bufIdx++;
				curX++;
				if (cacheFlag) {
					clipTexU1 += clipTexDU;
					clipTexV1 += clipTexDV;
				}
				if (calcGrad) {
					clipGrad1 += clipGradDelta;
				}
				curZ += zStep;
				if (flatShading2) {
					for (int k = 0; k < 3; k++)
						colorAccum[k] += colorStep[k];
				}
				if (gradientPerFace) {
					for (int k = 0; k < 6; k++)
						capIndices[k] += capCounts[k];
				}
				remaining--;
			}
		}

		int renderStart = 0;
		int[] depthRow = depthBuffer2[row];

		for (; remaining >= 0; remaining--) {
			int depth = curZ;
			boolean zOk = true;

			// With depth cueing, zOk records whether this pixel lies more than the tolerance
			// beyond the stored depth; it is passed on to blendPixel.
			if (depthCueing && curX >= 0 && curX < width) {
				zOk = depthRow[curX] < depth - depthTolerance;
			}

			if (curX >= 0 && curX < width) {
				// The stored depth is at least as near, within the tolerance, so the new pixel is
				// hidden and only a marker here is resolved.
				if (!depthCueing && depthRow[curX] >= depth - depthTolerance) {
					if ((frameBuffer[bufIdx] & 0xFF000000) == 0xFE000000) {
						if (drawBorder2 && depthCueing && depthRow[curX] < depth + depthTolerance) {
							frameBuffer[bufIdx] = blendPixel(frameBuffer[bufIdx], fillColor2, this.alphaLevel,
									alphaMask, false, curX, row);
						} else {
							frameBuffer[bufIdx] = alphaMask | (frameBuffer[bufIdx] & 0x00FFFFFF);
						}
					}
				} else if (depthCueing && !drawBorder2
						&& depthRow[curX] > depth - depthTolerance && depthRow[curX] < depth + depthTolerance
						&& (frameBuffer[bufIdx] & 0xFF000000) == 0xFE000000) {
					// Under depth cueing, a marked pixel within the tolerance on either side is
					// unmarked rather than redrawn.
					frameBuffer[bufIdx] = alphaMask | (frameBuffer[bufIdx] & 0x00FFFFFF);
				} else {
					// The depth is only written when it clearly exceeds the stored one; near ties
					// still draw colour but leave the depth as it was.
					if (depthRow[curX] < depth - depthTolerance) {
						depthRow[curX] = depth;
					}
					int oldAlpha = this.alphaLevel;

					if (drawBorder2 && (frameBuffer[bufIdx] & 0xFF000000) == 0xFE000000) {
						if (depthCueing) {
							frameBuffer[bufIdx] = blendPixel(frameBuffer[bufIdx], fillColor2, this.alphaLevel,
									alphaMask, zOk, curX, row);
						} else {
							frameBuffer[bufIdx] = fillColor2;
						}
					} else if (drawingPass && edgeOnly && renderStart > 0 && remaining > 0) {
						renderStart--;
						frameBuffer[bufIdx] = frameBuffer[bufIdx - 1];
					} else if (drawingPass) {
						if (edgeOnly) {
							renderStart = remaining - 2;
						}
						int newColor;

						if (fillShape) {
							newColor = this.colorMask;
						} else if (cacheFlag && !drawingFilled) {
							// Texture coordinates are fixed point with 20 fraction bits scaled to
							// the texture size; e.g. clipTexU1 = 1 << 19 with textureWidthScaled
							// 256 gives texU 128.
							int texU = (int) ((long) clipTexU1 * textureWidthScaled >> 20);
							int texV = (int) ((long) clipTexV1 * textureHeightScaled >> 20);

							// Flag bit 0 wraps U. With columns 64, -3 becomes 61; -64 becomes 64
							// here and is folded to 0 by the following check, which is why that
							// check is not an else.
							if ((textureFlags & 0x1) == 0x1) {
								if (texU < 0) {
									texU = columns + (texU % columns);
								}
								if (texU >= columns) {
									texU = texU % columns;
								}
							} else if (texU >= columns && texU < textureWidthScaled) {
								texU = texU % columns;
							}

							if ((textureFlags & 0x2) == 0x2) {
								if (texV < 0) {
									texV = rows + (texV % rows);
								}
								if (texV >= rows) {
									texV = texV % rows;
								}
							} else if (texV >= rows && texV < textureHeightScaled) {
								texV = texV % rows;
							}

							boolean validTex = texU >= 0 && texU < columns
									&& texV >= 0 && texV < rows;
							// Texture rows are flipped; e.g. rows 4, columns 8, texV 0, texU 3
							// gives index 3 * 8 + 3 = 27.
							int imageIdx = (rows - texV - 1) * columns + texU;

							if (validTex && imageIdx >= 0 && imageIdx < colorIndices.length) {
								if (offsetX == 0) {
									newColor = colorIndices[imageIdx];
								} else {
									newColor = smoothPixel(colorIndices, imageIdx, texU, texV,
											halfTexDU >> 20, halfTexDV >> 20);
								}

								// Mode 0 keeps the texel and lowers coverage by its alpha; e.g.
								// texel alpha 128 without depth cueing gives oldAlpha 127.
								if (offsetY == 0) {
									int gammaAlpha = (newColor >> 24) & 0xFF;
									if (gammaAlpha != 255) {
										if (depthCueing) {
											oldAlpha = 255 - gammaAlpha + oldAlpha * gammaAlpha / 255;
										} else {
											oldAlpha = 255 - gammaAlpha;
										}
									}
								} else if (offsetY == 1) {
									// Mode 1 blends the texel over the fill colour, weighted by
									// 255 minus its alpha.
									int gammaAlpha = (newColor >> 24) & 0xFF;
									if (gammaAlpha != 255) {
										int fillColor;
										if (flatShading2) {
											fillColor = composeColor(baseColor, colorAccum, 16);
										} else {
											fillColor = this.colorMask;
										}
										newColor = blendPixel(fillColor, newColor, 255 - gammaAlpha,
												alphaMask, zOk, curX, row);
									}
								} else if (offsetY == 2) {
									// Mode 2 takes the texel's low byte as alpha and paints the
									// fill colour with it.
									int fillColor;
									if (flatShading2) {
										fillColor = composeColor(baseColor, colorAccum, 16);
									} else {
										fillColor = this.colorMask;
									}
									int gammaAlpha = newColor & 0xFF;
									if (gammaAlpha != 255) {
										if (depthCueing) {
											// Rescales the alpha above alphaLevel to the full
											// range; e.g. 200 over oldAlpha 100 gives 255 * 100 /
											// 155 = 164. This branch is only reached when
											// gammaAlpha > oldAlpha, so oldAlpha is below 255 and
											// the divisor is never zero.
											if (gammaAlpha <= oldAlpha) {
												gammaAlpha = 0;
											} else {
												gammaAlpha = 255 * (gammaAlpha - oldAlpha)
														/ (255 - oldAlpha);
											}
										}
										oldAlpha = 255 - gammaAlpha;
									}
									newColor = (gammaAlpha << 24)
											| (fillColor & 0x00FFFFFF);
								}
							} else {
								newColor = this.colorMask;
							}
						} else if (flatShading2) {
							// Untextured interpolated colour, built from the three running channel
							// accumulators.
							newColor = composeColor(defaultColor, colorAccum, 16);
						} else {
							newColor = this.colorMask;
						}

						// The alpha byte is kept apart so that the channel rescaling below cannot
						// disturb it.
						int alpha = newColor & 0xFF000000;

						// Each channel becomes (c * scale + offset) >> 16 and is capped at 255;
						// e.g. r 200, scale 0x8000, offset 16 << 16 gives 100 + 16 = 116.
						if (gradientPerFace) {
							int r = (newColor >> 16) & 0xFF;
							int g = (newColor >> 8) & 0xFF;
							int b = newColor & 0xFF;
							int newR = (r * capIndices[0] + capIndices[3]) >> 16;
							int newG = (g * capIndices[1] + capIndices[4]) >> 16;
							int newB = (b * capIndices[2] + capIndices[5]) >> 16;
							if (newR > 255)
								newR = 255;
							if (newG > 255)
								newG = 255;
							if (newB > 255)
								newB = 255;
							newColor = alpha | newR << 16 | newG << 8 | newB;
						} else if (hasTint) {
							// Same per-channel formula as above, using the constant ambient and
							// diffuse channels.
							int r = (newColor >> 16) & 0xFF;
							int g = (newColor >> 8) & 0xFF;
							int b = newColor & 0xFF;
							int newR = (r * ambientChannels[0] + diffuseChannels[0]) >> 16;
							int newG = (g * ambientChannels[1] + diffuseChannels[1]) >> 16;
							int newB = (b * ambientChannels[2] + diffuseChannels[2]) >> 16;
							if (newR > 255)
								newR = 255;
							if (newG > 255)
								newG = 255;
							if (newB > 255)
								newB = 255;
							newColor = alpha | newR << 16 | newG << 8 | newB;
						}

						if (calcGrad) {
							// Maps the interpolated gradient to 0..255; e.g. 60 with depthScale
							// 100 gives 153.
							int factor = (255 * clipGrad1) / (depthScale);
							if (factor < 0) {
								factor = 0;
							} else if (factor > 255) {
								factor = 255;
							}
							int r = ((newColor >> 16) & 0xFF) * factor;
							int g = ((newColor >> 8) & 0xFF) * factor;
							int b = (newColor & 0xFF) * factor;
							if (drawingFilled && drawingShaded) {
								// In shaded fill mode, the part the factor removes is added back
								// as a constant fade term.
								int fade = fadeDistance * (255 - factor);
								r += fade;
								g += fade;
								b += fade;
							}
							// The masks take bits 8..15 of each product, which divides it by 256;
							// e.g. 200 * 128 = 25600 gives 100.
							newColor = alpha | ((r << 8) & 0xFF0000) | (g & 0xFF00)
									| ((b >> 8) & 0xFF);
						}

						// Depth cueing always blends with the existing pixel; otherwise only
						// colours that are not fully opaque are blended.
						if (depthCueing) {
							newColor = blendPixel(frameBuffer[bufIdx], newColor, oldAlpha,
									alphaMask, zOk, curX, row);
						} else if (alpha != 0xFF000000) {
							newColor = blendPixel(frameBuffer[bufIdx], newColor, oldAlpha,
									alphaMask, zOk, curX, row);
						}
						frameBuffer[bufIdx] = newColor;
					} else if ((frameBuffer[bufIdx] & 0xFF000000) == 0xFE000000) {
						// Outside a drawing pass, a pixel that passes the depth test only has its
						// marker resolved.
						frameBuffer[bufIdx] = alphaMask | (frameBuffer[bufIdx] & 0x00FFFFFF);
					}
				}
			}

			// Every interpolant advances once per visited pixel, whether the pixel was drawn or
			// hidden, so they stay in step with curX.
			bufIdx++;
			curX++;

			if (cacheFlag) {
				clipTexU1 += clipTexDU;
				clipTexV1 += clipTexDV;
			}
			if (calcGrad) {
				clipGrad1 += clipGradDelta;
			}
			curZ += zStep;

			if (flatShading2) {
				for (int k = 0; k < 3; k++)
					colorAccum[k] += colorStep[k];
			}
			if (gradientPerFace) {
				for (int k = 0; k < 6; k++)
					capIndices[k] += capCounts[k];
			}
		}
	}

	/**
	 * Scan-converts a polygon. rasterizeLine traces each edge into clipVertices, whose data holds
	 * x, y, z and a clip offset. The list is then read from both ends to pair the left and right
	 * span endpoints for each row.
	 */
	private void fillPolygon(int[] xArray, int[] yArray, int[] zArray,
			int totalVertices, int[][] attrCoords, int[][] texCoords,
			Vector[] camVectors) {
		if (cacheFlag) {
			for (int k = 0; k < totalVertices; k++) {
			}
		}
		if (ChartView.profiling) {
			ChartView.sortNanos += SystemMonitor.elapsedSinceLastTick();
		}
		int sy1, sy2, x1, x2;
		int minY, i, j;
		int index = 0;
		int prevIndex;
		int startVertex, endVertex;
		int[] startAttrCoords = null, endAttrCoords = null;
		int[] startTexCoords = null, endTexCoords = null;

		// Find Top of Polygon
		minY = yArray[0];
		// Picks the lowest y; on a tie, a vertex whose successor lies further down wins, so
		// tracing starts at the top of a descending edge.
		for (i = 1; i < totalVertices; i++) {
			if (yArray[i] < minY) {
				minY = yArray[i];
				index = i;
			} else if (yArray[i] == minY) {
				if (yArray[(i + 1) % totalVertices] > yArray[i]) {
					minY = yArray[i];
					index = i;
				}
			}
		}

		// The top vertex and its successor give the first edge used for the winding test.
		sy1 = yArray[index];
		x1 = xArray[index];
		sy2 = yArray[(index + 1) % totalVertices];
		x2 = xArray[(index + 1) % totalVertices];
		prevIndex = (index - 1 + totalVertices) % totalVertices;

		// Winding direction of the polygon around its top vertex
		int po = x2 * (yArray[prevIndex] - sy1) + xArray[prevIndex] * (sy1 - sy2)
				- (yArray[prevIndex] - sy2) * x1;
		// The sign of the cross product at the top vertex gives the winding, and it decides which
		// horizontal direction counts as li or lo.
		boolean po2 = po < 0;

		int totalPixels = 0;

		// Initialize outline
		outline.set(0, 0);
		// Edges are walked in order, starting from the top vertex.
		endVertex = index;
		int edgeType;

		for (int k = 0; k < totalVertices; k++) {
			startVertex = endVertex;
			endVertex = (startVertex + 1) % totalVertices;

			int dx = xArray[endVertex] - xArray[startVertex];
			int dy = yArray[endVertex] - yArray[startVertex];

			// Evaluate case
			boolean li = po2 ? dx < 0 : dx > 0;
			boolean lo = po2 ? dx > 0 : dx < 0;
			boolean flat = Math.abs(dx) < Math.abs(dy);
			// Eight edge types come from steepness, direction and dy sign; e.g. with po2 false, dx
			// 2 and dy 5 the edge is flat and li with dy > 0, giving 7.
			if (flat) {
				if (li) {
					edgeType = po2 && dy < 0 ? 7 : !po2 && dy > 0 ? 7 : 2;
				} else {
					edgeType = po2 && dy > 0 ? 3 : !po2 && dy < 0 ? 3 : 6;
				}
			} else {
				if (li) {
					edgeType = po2 && dy < 0 ? 8 : !po2 && dy > 0 ? 8 : 1;
				} else {
					edgeType = po2 && dy > 0 ? 4 : !po2 && dy < 0 ? 4 : 5;
				}
			}
			if (flatShading2) {
				startAttrCoords = attrCoords[startVertex];
				endAttrCoords = attrCoords[endVertex];
			}
			if (gradientPerFace) {
				startTexCoords = texCoords[startVertex];
				endTexCoords = texCoords[endVertex];
			}

			Vector startCamVec = null, endCamVec = null;
			if (cacheFlag) {
				startCamVec = camVectors[startVertex];
				endCamVec = camVectors[endVertex];
			}

			// The running entry count goes in and comes back updated; -1 abandons the polygon.
			totalPixels = rasterizeLine(
					xArray[startVertex], yArray[startVertex], zArray[startVertex],
					xArray[endVertex], yArray[endVertex], zArray[endVertex],
					startAttrCoords, endAttrCoords, vertexAttributes,
					startTexCoords, endTexCoords, vertexTexCoords,
					startCamVec, endCamVec, cachedVectors,
					clipVertices, totalPixels,
					drawBorder2, li, lo, po2, edgeType);
			if (totalPixels == -1)
				return;
		}

		if (totalPixels == 0) {
			return;
		}
		// Each row consumes one entry from each end of the list.
		int scanLines = totalPixels / 2 + 1;

		// Prepare list of scan-lines
		int ly2 = -1;

		/*
		 * Remap indexes on top edge of poly
		 */

		// Bottom flat
		if (clipVertices[totalPixels - 1].data[1] == clipVertices[0].data[1]) {
			// When the last entry shares the first entry's row with its predecessor, it is dropped
			// if it lies no farther from the first in x.
			if (clipVertices[totalPixels - 1].data[1] == clipVertices[totalPixels - 2].data[1]) {
				if (Math.abs(clipVertices[totalPixels - 1].data[0] - clipVertices[0].data[0]) <= Math
						.abs(clipVertices[totalPixels - 2].data[0] - clipVertices[0].data[0])) {
					totalPixels--;
				}
			}
		}

		startVertex = 0;
		j = totalPixels - 1;

		// Top Flat
		while (clipVertices[startVertex].data[1] < clipVertices[j].data[1]) {
			// Advances the front pointer until it is level with or below the last entry's row.
			startVertex++;
		}

		// When the first two front entries share a row, the front pointer moves to the second
		// unless the back end shares that row and the second lies closer to it; this keeps the
		// wider span.
		if (clipVertices[startVertex].data[1] == clipVertices[startVertex + 1].data[1]) {
			if (clipVertices[j].data[1] == clipVertices[startVertex].data[1]) {
				if (Math.abs(clipVertices[j].data[0] - clipVertices[startVertex].data[0]) <= Math
						.abs(clipVertices[j].data[0] - clipVertices[startVertex + 1].data[0])) {
					startVertex++;
				}
			} else {
				startVertex++;
			}
		}
		if (ChartView.profiling) {
			ChartView.prepareNanos += SystemMonitor.elapsedSinceLastTick();
		}
		for (i = 0; i < scanLines; i++) {
			int rightClip = 0;
			int leftClip = 0;

			/*
			 * Find the y start
			 */
			x1 = clipVertices[startVertex].data[0];
			if (!drawBorder2) {
				leftClip = clipVertices[startVertex].data[3];
			}
			// Entries that repeat or go back above the previous row, or that lie above the screen,
			// are skipped without drawing.
			if (!(clipVertices[startVertex].data[1] > ly2 && clipVertices[startVertex].data[1] >= 0)) {
				++startVertex;
				continue;
			}

			ly2 = clipVertices[startVertex].data[1];
			// Rows are drawn top to bottom, so the first row below the screen ends the fill.
			if (ly2 < 0 || ly2 >= screenHeight) {
				break;
			}
			int z1 = clipVertices[startVertex].data[2];
			// Moves the back pointer up to the current row, never past the front pointer.
			while (clipVertices[j].data[1] < ly2 && j > startVertex)
				--j;

			if (j < startVertex)
				break;

			/*
			 * Horizontal Edge Rule
			 */
			x2 = clipVertices[j].data[0];
			if (!drawBorder2) {
				// Clip offsets are only honoured when not drawing the border.
				rightClip = clipVertices[j].data[3];
			}

			/*
			 * Draw horizontal scan
			 */
			sy1 = ly2;
			sy2 = clipVertices[j].data[1];
			int z2 = clipVertices[j].data[2];
			// An off-screen right endpoint row falls back to the current row.
			if (sy2 < 0 || sy2 >= screenHeight) {
				sy2 = ly2;
			}
			if (sy2 < 0 || sy2 >= minSize.height) {
				sy2 = ly2;
			}
			if (cacheFlag) {
				// Cached face data (texture U, V and gradient at data[0..2]) is passed only in
				// cached mode.
				drawSpan(x1, ly2, z1, x2, sy2, z2,
						vertexAttributes[startVertex], vertexAttributes[j],
						vertexTexCoords[startVertex], vertexTexCoords[j],
						cachedVectors[startVertex].data, cachedVectors[j].data,
						leftClip, rightClip);
			} else {
				drawSpan(x1, ly2, z1, x2, sy2, z2,
						vertexAttributes[startVertex], vertexAttributes[j],
						vertexTexCoords[startVertex], vertexTexCoords[j],
						null, null,
						leftClip, rightClip);
			}

			++startVertex;
			--j;

			if (j < startVertex)
				break;
		}
		if (ChartView.profiling) {
			ChartView.renderNanos += SystemMonitor.elapsedSinceLastTick();
		}
		// Reset the alpha of pixels still marked on the outline of the filled shape
		j = outline.get(0);
		for (i = 1; i < j; i++) {
			int pixelIndex = outline.data[i];
			if ((this.frameBuffer[pixelIndex] & 0xFF000000) == 0xFE000000) {
				this.frameBuffer[pixelIndex] = alphaMask
						| (this.frameBuffer[pixelIndex] & 0x00FFFFFF);
			}
		}
	}

	/**
	 * Clips face vertexIndex against minDepth (near) and farClip (far) edge by edge and returns
	 * the new vertex count. Each edge emits at most two vertices, so outputs need room for 2 *
	 * totalVertices, with newVectors entries already allocated.
	 */
	private int clipPolygon(int vertexIndex, int totalVertices,
			/* vertex coord output */
			int[] newXCoords, int[] newYCoords, int[] newZCoords,
			/* vertex index output */
			int[] newVertexFace,
			/* vector output */
			Vector[] newVectors, Vector[] vectors,
			/* attribute output */
			int[][] newAttrCoords, int[][] attrCoords,
			/* texture output */
			int[][] newTexCoords, int[][] texCoords) {
		int vertexToClip1, vertexToClip2;
		int startVertex, endVertex;
		int i, j, k;
		int numMods;
		int clipStatus;
		int clipStatus2;
		int[] startVec;
		int[] endVec;
		int outOfBounds = -2;
		int exceeding = -1;
		int inBounds = 1;
		float[] percClip = null;
		int numVectors = 0;

		float percX1, percY1, percZ1;
		float percX2, percY2, percZ2;

		// For each edge, the start vertex is emitted if it is in range, followed by any crossing
		// points; the end vertex is emitted when its own edge is processed.
		for (i = 0; i < totalVertices; i++) {
			startVertex = i;
			endVertex = (i + 1) % totalVertices;

			// Positions come from this.vertices by vertex id, while vectors, attribute and texture
			// arrays are indexed by position within the face.
			vertexToClip1 = faces[vertexIndex].data[startVertex];
			vertexToClip2 = faces[vertexIndex].data[endVertex];
			startVec = this.vertices[vertexToClip1].data;
			endVec = this.vertices[vertexToClip2].data;

			clipStatus = inBounds;
			clipStatus2 = inBounds;

			// A depth beyond farClip overrides one below minDepth.
			if (startVec[2] < minDepth) {
				clipStatus = outOfBounds;
			}

			if (startVec[2] > farClip) {
				clipStatus = exceeding;
			}

			if (endVec[2] < minDepth) {
				clipStatus2 = outOfBounds;
			}

			if (endVec[2] > farClip) {
				clipStatus2 = exceeding;
			}

			// clipped is only ever set here, never cleared.
			if (clipStatus != inBounds || clipStatus2 != inBounds) {
				clipped = true;
			}

			// Both ends beyond the same plane: the edge contributes nothing.
			if ((clipStatus == outOfBounds && clipStatus2 == outOfBounds)
					|| (clipStatus == exceeding && clipStatus2 == exceeding)) {
				// No Points Since they lie outside rendering bounds
			} else // At least one point lies in bounds
			{
				if (clipStatus == inBounds) {
					if (i < totalVertices) {
						newXCoords[numVectors] = startVec[0];
						newYCoords[numVectors] = startVec[1];
						newZCoords[numVectors] = startVec[2];

						if (cacheFlag) {
							newVectors[numVectors].copyFromVector(vectors[i]);
						}
						if (attrCoords != null && newAttrCoords != null) {
							for (j = 0; j < 3; j++)
								newAttrCoords[numVectors][j] = attrCoords[i][j];
						}
						if (texCoords != null && newTexCoords != null) {
							for (j = 0; j < 6; j++)
								newTexCoords[numVectors][j] = texCoords[i][j];
						}

						// Copied vertices keep their original vertex id.
						newVertexFace[numVectors] = vertexToClip1;
						numVectors++;
					}

					if (clipStatus2 == inBounds) {
						continue;
					}
				}

				if (percClip == null) {
					percClip = new float[2];
				}
				percX1 = startVec[0];
				percY1 = startVec[1];
				percZ1 = startVec[2];
				percX2 = endVec[0];
				percY2 = endVec[1];
				percZ2 = endVec[2];

				Vector startFaceVec = null;
				Vector endFaceVec = null;
				if (cacheFlag) {
					startFaceVec = vectors[startVertex];
					endFaceVec = vectors[endVertex];
				}

				int[] startAttrCoords = null;
				int[] endAttrCoords = null;
				if (attrCoords != null) {
					startAttrCoords = attrCoords[startVertex];
					endAttrCoords = attrCoords[endVertex];
				}

				int[] startTexCoords = null;
				int[] endTexCoords = null;
				if (texCoords != null) {
					startTexCoords = texCoords[startVertex];
					endTexCoords = texCoords[endVertex];
				}

				numMods = 1;

				// t = (z1 - plane) / (z1 - z2); e.g. z1 10, z2 -10 and minDepth 0 give t 0.5, the
				// midpoint.
				if (clipStatus == inBounds && clipStatus2 == outOfBounds
						|| clipStatus == outOfBounds && clipStatus2 == inBounds) {
					percClip[0] = (float) ((percZ1 - minDepth) / (percZ1 - percZ2));
				} else if (clipStatus == inBounds && clipStatus2 == exceeding
						|| clipStatus == exceeding && clipStatus2 == inBounds) {
					percClip[0] = (float) ((percZ1 - farClip) / (percZ1 - percZ2));
				} else if (clipStatus == outOfBounds && clipStatus2 == exceeding) {
					percClip[0] = (float) ((percZ1 - minDepth) / (percZ1 - percZ2));
					percClip[1] = (float) ((percZ1 - farClip) / (percZ1 - percZ2));
					numMods = 2;
				} else if (clipStatus == exceeding && clipStatus2 == outOfBounds) {
					percClip[0] = (float) ((percZ1 - farClip) / (percZ1 - percZ2));
					percClip[1] = (float) ((percZ1 - minDepth) / (percZ1 - percZ2));
					numMods = 2;
				}

				// For each modification point
				for (k = 0; k < numMods; k++) {
					// Lerps position as (1 - t) * start + t * end, truncated to int.
					newXCoords[numVectors] = (int) (((1 - percClip[k]) * percX1) + ((percClip[k]) * percX2));
					newYCoords[numVectors] = (int) (((1 - percClip[k]) * percY1) + ((percClip[k]) * percY2));
					newZCoords[numVectors] = (int) (((1 - percClip[k]) * percZ1) + ((percClip[k]) * percZ2));
					if (cacheFlag) {
						newVectors[numVectors].linearCombine(
								(1 - percClip[k]), startFaceVec, (percClip[k]),
								endFaceVec);
					}

					if (attrCoords != null && newAttrCoords != null) {
						for (j = 0; j < 3; j++) {
							// Adding 0.5 before the cast rounds non-negative values to nearest.
							newAttrCoords[numVectors][j] = (int) ((1 - percClip[k]) * startAttrCoords[j]
									+ (percClip[k]) * endAttrCoords[j] + 0.5f);
						}
					}
					if (texCoords != null && newTexCoords != null) {
						for (j = 0; j < 6; j++) {
							newTexCoords[numVectors][j] = (int) ((1 - percClip[k]) * startTexCoords[j]
									+ (percClip[k]) * endTexCoords[j] + 0.5f);
						}
					}
					// -1 marks a vertex created by clipping.
					newVertexFace[numVectors] = -1;
					numVectors++;
				}
			}
		}
		return numVectors;
	}
}
