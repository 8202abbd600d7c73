package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One team of the league (PlayCalculator.teams): where it plays, how strong it is for the
 * simulated games, its names in the shared string pool, its kit ids and its season record.
 */
final class TeamStats {
   /**
    * Index of the team in PlayCalculator.teams.
    */
   byte index;
   /**
    * Conference (0 or 1) and division (0 to 3); every pair holds exactly four teams.
    */
   byte conference;
   byte division;
   int offenseRating;
   int defenseRating;
   /**
    * Offsets into ResourceLoader.stringPool of the 3-letter short name and of the full name.
    */
   int shortOffset;
   int fullOffset;
   int fullLength;
   TextBuffer shortName;
   TextBuffer name;
   /**
    * Kit (palette) ids and offsets: entry 1 is the usual kit, entry 0 the alternate one.
    */
   byte[] ids = new byte[2];
   byte[] offsets = new byte[2];
   int games;
   int wins;
   int losses;

   /**
    * Reads one record of resource 59: u8 id, u8 conference, u8 division, u8 offence rating,
    * u8 defence rating, u16 short-name offset, u16 full-name offset, u8 full-name length,
    * u8 kit ids[2], u8 kit offsets[2] (15 bytes).
    */
   TeamStats(DataInputStream in) throws IOException {
      this.index = (byte) in.readUnsignedByte();
      this.conference = (byte) in.readUnsignedByte();
      this.division = (byte) in.readUnsignedByte();
      this.offenseRating = in.readUnsignedByte();
      this.defenseRating = in.readUnsignedByte();
      this.shortOffset = in.readUnsignedShort();
      this.fullOffset = in.readUnsignedShort();
      this.fullLength = in.readUnsignedByte();
      this.ids[0] = (byte) in.readUnsignedByte();
      this.ids[1] = (byte) in.readUnsignedByte();
      this.offsets[0] = (byte) in.readUnsignedByte();
      this.offsets[1] = (byte) in.readUnsignedByte();
   }
}
