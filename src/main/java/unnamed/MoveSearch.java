/*
 * Looks through the event ids stored on an npc's last active spirit and returns script data for an
 * event whose chapter progress matches and whose requirements the player meets, or null. Eight
 * stat slots are checked in order, skipping slot 5. For each, it derives a chapter index into
 * GameState.stage, compares the progress for that chapter with the event id, builds a probe
 * CharacterData to read the type and requirements, and tests them against the player's SpiritBox.
 * A zero id or any failed requirement ends the whole search with null, and GameState.stage is left
 * at the chapter of the event being examined.
 */
package unnamed;

public final class MoveSearch
{
    public final CharacterData findScript( int[] progress, GameContext npc, GameContext player )
    {
        boolean requirementsMet = false;

        // Index of the npc's final active spirit, which every event id is read from.
        final int last = npc.getSpiritBox().getActiveSpirits().size() - 1;

        for ( int ri = 0; ri < 8; ++ri )
        {
            if ( ri != 5 )
            {
                System.out.println( new StringBuffer().append( "gg " ).append( npc.getSpiritBox()
                        .getSpirit( last ).getStat( StatIndex.eventBase + ri ) )
                        .toString() );

                // A zero id ends the search at once, so slots after the first zero are never read.
                if ( npc.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) == 0 ) return null;

                // chapterOf(id) - 1 is used as the index into progress.
                GameState.stage = (byte)( SpiritBox.chapterOf( npc.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ) - 1 );

                // The event applies only when the progress recorded for its chapter equals the
                // event id itself.
                if ( progress[GameState.stage] == npc.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) )
                {
                    GameState.stage = (byte)( SpiritBox.chapterOf( npc.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ) - 1 );

                    // This probe, built with 1, is used only to read type and requirements; each
                    // successful return builds a new CharacterData for the same script with 0.
                    final CharacterData data = new CharacterData( SpiritBox.scriptOf( npc.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ), 1 );

                    // Only these types have requirements checked; any other type moves on to the
                    // next slot.
                    switch ( data.type )
                    {
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                        case 7:
                        case 8:
                        case 10:
                            // Each requirement holds its type in bits 12-15, a threshold in bits 8-11 and an id in the low byte.
                            for ( int i = 0; i < 4; ++i )
                            {
                                // A zero entry ends the list and counts as all requirements met,
                                // so an event whose first entry is zero is accepted.
                                if ( data.requirements[i] == 0 )
                                {
                                    requirementsMet = true;
                                    break;
                                }

                                switch ( data.requirements[i] >>> 12 & 15 )
                                {
                                    case 2:
                                        {
                                            final int attribute;

                                            // For type 2, the low byte chooses what to compare
                                            // against the threshold in bits 8-11: id 0 is the
                                            // player's level, id 2 is the player's attribute 2.
                                            // For example, 0x2300 requires level 3 or more. Other
                                            // ids move on to the next requirement.
                                            switch ( attribute = data.requirements[i] & 255 )
                                            {
                                                case 0:
                                                    if ( player.getSpiritBox().getLevel() < ( data.requirements[i] >>> 8 & 15 ) ) return null;

                                                    GameState.stage = (byte)( SpiritBox.chapterOf( npc.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ) - 1 );

                                                    return new CharacterData( SpiritBox.scriptOf( npc.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ), 0 );

                                                case 2:
                                                    if ( player.getSpiritBox().getAttribute( attribute ) < ( data.requirements[i] >> 8 & 15 ) ) return null;

                                                    GameState.stage = (byte)( SpiritBox.chapterOf( npc.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ) - 1 );

                                                    return new CharacterData( SpiritBox.scriptOf( npc.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ), 0 );

                                                default:
                                                    continue;
                                            }
                                        }
                                    case 0:
                                        // Type 0 fails only when the whole entry is exactly 1 and
                                        // storyProgress[1] is below 2 * 256 + 1; otherwise the
                                        // event is accepted at once.
                                        if ( data.requirements[i] == 1 && player.getSpiritBox().storyProgress[1] < 2 * 256 + 1 ) return null;

                                        GameState.stage = (byte)( SpiritBox.chapterOf( npc.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ) - 1 );

                                        return new CharacterData( SpiritBox.scriptOf( npc.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ), 0 );

                                    case 1:
                                        {
                                            final byte[] mark;

                                            // Type 1 reads the player's mark for the low-byte id:
                                            // mark[0] must be nonzero and mark[1] at least the
                                            // threshold in bits 8-11.
                                            if ( ( mark = player.getSpiritBox().getMark( data.requirements[i] & 255 ) )[0] == 0
                                                || mark[1] < ( data.requirements[i] >>> 8 & 15 ) )
                                                return null;

                                            GameState.stage = (byte)( SpiritBox.chapterOf( npc.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ) - 1 );
                                        }
                                        return new CharacterData( SpiritBox.scriptOf( npc.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ), 0 );

                                    default:
                                        // Unknown types are skipped and the next requirement is
                                        // tried.
                                        break;
                                }
                            }

                            // Reached after a zero entry, or after four entries without a
                            // decision; only the zero-entry case returns the event.
                            GameState.stage = (byte)( SpiritBox.chapterOf( npc.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ) - 1 );
                            if ( requirementsMet ) return new CharacterData( SpiritBox.scriptOf( npc.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ), 0 );
                    }
                }
            }
        }

        return null;
    }
}
