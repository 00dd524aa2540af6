package kmi.tools;

/** The running CRC of Modbus RTU frames (CRC-16/MODBUS: CRC16's polynomial, start value 0xFFFF). */
public class ModBusCRC16 extends CRC16
{
  public ModBusCRC16()
  {
    super(0xFFFF);
  }
}
