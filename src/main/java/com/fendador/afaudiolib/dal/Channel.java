package com.fendador.afaudiolib.dal;

import com.fendador.afaudiolib.bll.helpers.LG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class Channel implements Comparator<Channel>, Comparable<Channel>
{
  public static final String TAG = "Channel";

  /**
   * Static registry shared by every parse. GetChannelFor merges apbs that serve the same base
   * channel and index into one entry.
   */
  public static ArrayList<Channel> AllChannels = new ArrayList<Channel>();
  public boolean isMissing = false;

  public int channel;
  public int apbChannel;
  public final int baseChannel;
  public String name;
  public Integer nameInt;

  public int apbIndex = 0;
  public ArrayList<Apb> apbs = new ArrayList<Apb>();

  /**
   * Every base-0 channel must be served by as many apbs as the most-served base-0 channel. With
   * apb counts 3, 3, 2 the one with 2 is removed. Missing channels are always removed.
   */
  public static void ValidateChannels()
  {
    LG.Verbose( TAG, "ValidateChannels" );
    int ch = 0;
    int biggestStadiumStack = 0;
    LG.Verbose( TAG, "All Channels:" );
    for( Channel chan : AllChannels )
    {
      LG.Verbose( TAG, "Channel %d - base:%d, apbCh:%d, isMissing: %b, ", ch, chan.baseChannel, chan.apbChannel, chan.isMissing );
      if (chan.baseChannel == 0) {
        if( chan.apbs.size() > biggestStadiumStack ) {
          biggestStadiumStack = chan.apbs.size();
        }
      }
      ++ch;
    }

    ArrayList<Channel> removeChannels = new ArrayList<Channel>();
    ch = 0;
    for( Channel chan : AllChannels )
    {
      if (chan.baseChannel == 0) {
        if( chan.apbs.size() != biggestStadiumStack ) {
          LG.Verbose( TAG, "Channel %d REMOVED due to stadium mode mismatch.", ch );
          removeChannels.add( chan );
        }
      }

      if( chan.isMissing ) {
        removeChannels.add( chan );
      }
      ++ch;
    }

    for( Channel chan : removeChannels ) {
      AllChannels.remove( chan );
    }

    LG.Verbose( TAG, "Missing channels should be removed now." );

    printAllChannels();

    // Orders by baseChannel + apbChannel, which equals the channel number for channels that are
    // not missing.
    Comparator<Channel> comparator = new Comparator<Channel>()
    {
      @Override
      public int compare(Channel chan1, Channel chan2)
      {
        if( (chan2.baseChannel + chan2.apbChannel) == (chan1.baseChannel + chan1.apbChannel) )
          return( 0 );
        else if( (chan2.baseChannel + chan2.apbChannel) < (chan1.baseChannel + chan1.apbChannel) )
          return( 1 );
        else
          return( -1 );
      }
    };

    Collections.sort( AllChannels, comparator );

    LG.Verbose( TAG, "Channels should be sorted now." );
  }

  public static void printAllChannels()
  {
    LG.Verbose( TAG, "All Channels:" );
    int ch = 0;
    for( Channel chan : AllChannels ) {
      LG.Verbose( TAG, "Channel %d - base:%d, apb:%d, isMissing: %b, apbs: ", ch, chan.baseChannel, chan.apbChannel, chan.isMissing );
      for( Apb apb : chan.apbs ) {
        LG.Verbose( TAG, "  %s", apb.ipaddress);
      }
      ++ch;
    }
  }

  public Channel( int apbChan, int chanNum, String chName )
  {
    this.channel = chanNum;
    this.apbChannel = apbChan;
    this.name = chName;
    // Worked example: chanNum 19, apbChan 3 gives baseChannel 16.
    this.baseChannel = chanNum - apbChan;

    // nameInt is set only when the name parses as an integer, so "07" gives 7 and "Main" leaves it
    // null.
    if( name != null && !name.isEmpty() ) {
      try {
        this.nameInt = Integer.valueOf( name );
      } catch( NumberFormatException e ) {
        this.nameInt = null;
      }
    }
  }

  /**
   * Channel constructor
   * @param apbChan - channel index within the apb
   * @param chanNum - channel
   * @param chName - name of channel
   * @param isMissingChannel - true if the channel is missing; it then gets no name and a base channel of -1
   */
  public Channel( int apbChan, int chanNum, String chName, boolean isMissingChannel )
  {
    this.isMissing = isMissingChannel;
    this.channel = chanNum;
    this.apbChannel = apbChan;
    this.name = isMissingChannel ? null : chName;
    // A missing channel has baseChannel -1, so its baseChannel + apbChannel sum is one below its
    // index.
    this.baseChannel = isMissingChannel ? -1 : chanNum - apbChan;

    // nameInt is read from chName even when the channel is missing and its name is null.
    if( chName != null && !chName.isEmpty() ) {
      try {
        this.nameInt = Integer.valueOf( chName );
      } catch( NumberFormatException e ) {
        this.nameInt = null;
      }
    }
  }

  /**
   * A channel factory
   * @param baseChan the base channel to use
   * @param chan the channel index within the apb
   * @param name the name of the new channel
   * @param isMissingChannel set if missing
   * @param apb a non-null reference to an apb
   * @return the existing channel for the given base and index, or a newly created one
   */
  public static Channel GetChannelFor( int baseChan, int chan, String name, boolean isMissingChannel, Apb apb) {
    Channel retval = null;

    //Find the channel, add the apb and return
    for ( Channel chanInList : AllChannels ) {
      if (baseChan == chanInList.baseChannel && chan == chanInList.apbChannel) {
        retval = chanInList;
        //only add this apb if channel is not missing
        if( !isMissingChannel ) {
          retval.addApb(apb);
        }
        break;
      }
    }

    //Not found: create the channel
    if (retval == null) {
      // Index and sum are passed so that baseChannel comes back as baseChan: base 16, index 3
      // gives channel 19, apbChannel 3, baseChannel 16.
      retval = new Channel( chan, baseChan + chan, name, isMissingChannel );
      retval.addApb(apb);
      AllChannels.add(retval);
    }

    return retval;
  }
  public static Channel missingChannelFactory( int apbChan, int chan ) {
    return new Channel( apbChan, chan, null, true );
  }
  /**
   * Returns the first channel whose baseChannel + apbChannel equals chan, or null.
   */
  public static Channel FindChannelForChannelNum( int chan  ) {
    Channel retval = null;

    LG.Verbose( TAG, "FindChannelForChannelNum( %d )", chan );
    for ( Channel chanInList : AllChannels )
    {
      if( ( chanInList.baseChannel + chanInList.apbChannel ) == chan )
      {
        retval = chanInList;
        break;
      }
    }

    return retval;
  }

  /**
   * Apbs are deduplicated by ip address, and a null ip matches a null ip.
   */
  public void addApb(Apb apb)
  {
    boolean dontAdd = false;
    Iterator<Apb> it = apbs.iterator();

    while( it.hasNext() ) {
      Apb curr = it.next();
      if( curr.ipaddress == null ? apb.ipaddress == null : curr.ipaddress.equals( apb.ipaddress ) ) {
        dontAdd = true;
        break;
      }
    }

    if( !dontAdd ) {
      apbs.add( apb );
    }
  }

  /**
   * Picks the apb with the fewest connected users. Ties go to the earliest added, and an empty
   * list gives null.
   */
  public Apb getBestApbToConnectTo() {
    Apb retval = null;
    int lowestUserCount = 999999;
    Iterator<Apb> itr = apbs.iterator();
    while (itr.hasNext()) {
      Apb curApb = itr.next();
      if( curApb.totalUsersConnected < lowestUserCount ) {
        lowestUserCount = curApb.totalUsersConnected;
        retval = curApb;
      }
    }

    return retval;
  }

  @Override
  public int compare( Channel another, Channel another1 )
  {
    if( another.channel == another1.channel )
      return 0;
    else if( another.channel > another1.channel )
      return 1;

    return -1;
  }

  /**
   * Equality looks only at the channel number, and compare orders by it too.
   */
  @Override
  public boolean equals( Object o )
  {
    boolean retval = false;
    if( null != o )
    {
      if( o instanceof Channel )
      {
        Channel other = ( Channel )o;
        if( other.channel == this.channel )
          retval = true;
      }
    }
    return retval;
  }

  @Override
  public String toString() {
    return "Channel{" +
            "channel=" + channel +
            ", name='" + name + '\'' +
            '}';
  }

  @Override
  public int compareTo( Channel another )
  {
    return this.compare( this, another );
  }

  /**
   *
   * @return A displayable name. Unnamed channels will return a string of the channel number formatted via String.valueOf(this.channel + 1);
   *
   */
  public String getNameOrChannel()
  {
    final String channelNum = String.valueOf(this.channel + 1);
    return( ( this.name == null || this.name.isEmpty() ) ? channelNum : this.name.trim() );
  }
}
