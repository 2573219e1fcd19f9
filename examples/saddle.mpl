PLOT3D(GRID(-1 .. 1, -1 .. 1, [[1,0,1],[0,0,0],[1,0,-1]]), TITLE("saddle"), STYLE(PATCH), AXESSTYLE(BOX));
