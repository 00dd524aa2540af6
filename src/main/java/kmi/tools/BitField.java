package kmi.tools;

/** A set of bit flags held in an int array, 32 bits a word. */
public class BitField
{
  private int[] _words;

  public BitField(int[] words)
  {
    _words = words;
  }

  public void setBit(int bit)
  {
    _words[bit / 32] |= 1 << (bit % 32);
  }

  public boolean isSet(int bit)
  {
    return (_words[bit / 32] & (1 << (bit % 32))) != 0;
  }

  public void clear()
  {
    java.util.Arrays.fill(_words, 0);
  }
}
