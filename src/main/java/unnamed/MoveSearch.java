package unnamed;

public final class MoveSearch
{
    public final CharacterData findMove( int[] slots, GameContext attacker, GameContext defender )
    {
        boolean gg = false;

        final int last = attacker.getSpiritBox().getActiveSpirits().size() - 1;

        for ( int ri = 0; ri < 8; ++ri )
        {
            if ( ri != 5 )
            {
                System.out.println( new StringBuffer().append( "gg " ).append( attacker.getSpiritBox()
                        .getSpirit( last ).getStat( StatIndex.eventBase + ri ) )
                        .toString() );

                if ( attacker.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) == 0 ) return null;

                GameState.stage = (byte)( SpiritBox.chapterOf( attacker.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ) - 1 );

                if ( slots[GameState.stage] == attacker.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) )
                {
                    GameState.stage = (byte)( SpiritBox.chapterOf( attacker.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ) - 1 );

                    final CharacterData data = new CharacterData( SpiritBox.scriptOf( attacker.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ), 1 );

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
                                if ( data.statsA[i] == 0 )
                                {
                                    gg = true;
                                    break;
                                }

                                switch ( data.statsA[i] >>> 12 & 15 )
                                {
                                    case 2:
                                        {
                                            final int attribute;

                                            switch ( attribute = data.statsA[i] & 255 )
                                            {
                                                case 0:
                                                    if ( defender.getSpiritBox().getLevel() < ( data.statsA[i] >>> 8 & 15 ) ) return null;

                                                    GameState.stage = (byte)( SpiritBox.chapterOf( attacker.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ) - 1 );

                                                    return new CharacterData( SpiritBox.scriptOf( attacker.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ), 0 );

                                                case 2:
                                                    if ( defender.getSpiritBox().getAttribute( attribute ) < ( data.statsA[i] >> 8 & 15 ) ) return null;

                                                    GameState.stage = (byte)( SpiritBox.chapterOf( attacker.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ) - 1 );

                                                    return new CharacterData( SpiritBox.scriptOf( attacker.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ), 0 );

                                                default:
                                                    continue;
                                            }
                                        }
                                    case 0:
                                        if ( data.statsA[i] == 1 && defender.getSpiritBox().storyProgress[1] < 2 * 256 + 1 ) return null;

                                        GameState.stage = (byte)( SpiritBox.chapterOf( attacker.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ) - 1 );

                                        return new CharacterData( SpiritBox.scriptOf( attacker.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ), 0 );

                                    case 1:
                                        {
                                            final byte[] data0;

                                            if ( ( data0 = defender.getSpiritBox().getMark( data.statsA[i] & 255 ) )[0] == 0
                                                || data0[1] < ( data.statsA[i] >>> 8 & 15 ) )
                                                return null;

                                            GameState.stage = (byte)( SpiritBox.chapterOf( attacker.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ) - 1 );
                                        }
                                        return new CharacterData( SpiritBox.scriptOf( attacker.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ), 0 );

                                    default:
                                        break;
                                }
                            }

                            GameState.stage = (byte)( SpiritBox.chapterOf( attacker.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ) - 1 );
                            if ( gg ) return new CharacterData( SpiritBox.scriptOf( attacker.getSpiritBox().getSpirit( last ).getStat( StatIndex.eventBase + ri ) ), 0 );
                    }
                }
            }
        }

        return null;
    }
}
