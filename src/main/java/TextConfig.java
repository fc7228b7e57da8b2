public final class TextConfig extends Element {
public String title = "", summary = "";
public String[] photoUrls;

public TextConfig() {
  // Every instance has type 3. title and summary start empty and photoUrls starts null.
  this.type = 3;
}

}
