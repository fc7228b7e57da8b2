public final class TextConfig extends Element {
public String name = "", url = "";
public String[] items;

public TextConfig() {
  // Every instance has type 3. name and url start empty and items starts null.
  this.type = 3;
}

}
