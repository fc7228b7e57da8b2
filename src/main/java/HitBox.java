/**
 * Stores a rectangle; contains counts both edges, so a box at x 0 with width 10 accepts x 0
 * through 10.
 */
public final class HitBox {
public boolean active = false;
public int y = 0;
public int x = 0;
public int width = 0;
public int height = 0;

public final void setBounds(int x2, int y2, int w, int h){
	x = x2;
	y = y2;
	width = w;
	height = h;
	
}

public final boolean contains(int x2, int y2){
	if(x2 >= x && x2 <= x + width && y2 >= y && y2 <= y + height){
		return true;
	}else{
		return false;
	}
}

}
