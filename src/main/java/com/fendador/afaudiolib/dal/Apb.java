/*
 * Turns a JSON array of access-point configurations into Apb objects and records their audio
 * channels in Channel's shared static list. getApbsFromJson parses the array with
 * getValidJsonArray, reads each entry's "config" object, sums its users and works out which of the
 * 16 channel indexes are present or missing. It then builds the Apb and asks Channel.GetChannelFor
 * for each index, so apbs on the same base channel share Channel objects. Two pieces of static
 * state outlive a single parse: missingChannels, keyed by ip address and read later by
 * containsChannel, and the client flags, which setClientFlags only ever raises.
 */
package com.fendador.afaudiolib.dal;

import com.fendador.afaudiolib.bll.helpers.LG;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Apb implements Comparable<Apb>, Comparator<Apb>
{
  public final static String TAG = "Apb";

  /**
   * Maps an ip address to the channel indexes (0 to 15, relative to waioBaseChannel) absent from
   * that apb's last parsed "waioChannels" object; getApbsFromJson clears an address's entry before
   * it parses that address again.
   */
  protected static HashMap<String, ArrayList<Integer>> missingChannels = new HashMap<String, ArrayList<Integer>>();

  public static final String WAIO_MODE_STEREO = "stereo";
  public static final String WAIO_MODE_MONO = "mono";
  public static final int WAIOMODE_NOMODE = 0;
  public static final int WAIOMODE_MONO = 1;
  public static final int WAIOMODE_STEREO = 2;

  public static final boolean ACE_ENABLED = true;
  public final static String EXPRESS_USER_AGENT = "AFl";

  public final static int FLAG_UNSET = -1;
  public final static int FLAG_NONE = 0;
  public final static int FLAG_HAS_ADS = 1; // << 0
  public final static int FLAG_HAS_CUSTOMIZATIONS = 2; // << 1
  protected static int clientFlags = FLAG_UNSET;
  /**
   * Only a value greater than or equal to the current one is accepted, so the flags start at
   * FLAG_UNSET and can only rise: after 3, a later 1 is ignored and the flags stay 3.
   */
  public static void setClientFlags( int flags ) { if( flags >= clientFlags ) { clientFlags = flags; LG.Info( TAG, "SETTING CLIENT FLAGS TO: %d", clientFlags ); } }
  /**
   * While no flags have been received, both hasAds and hasCustomizations report true.
   */
  public static boolean hasAds() { return ( clientFlags != FLAG_UNSET ? hasClientFlag( FLAG_HAS_ADS ) : true ); }
  public static boolean hasCustomizations() { return ( clientFlags == FLAG_UNSET ? true : hasClientFlag( FLAG_HAS_CUSTOMIZATIONS ) ); }
  /**
   * Every bit of flag must be set: flags 3 with flag 1 gives 3 & 1 = 1, so true; flags 0 or -1
   * always give false.
   */
  public static boolean hasClientFlag( final int flag ) { return ( ( clientFlags > FLAG_NONE ) && ( flag == ( clientFlags & flag ) ) ); }

  public final static int BUFFER_SIZE_MUSIC_BOOST = 100;
  public final static int BUFFER_SIZE_MUSIC = 175;
  public final static int BUFFER_SIZE_TV = 75;
  public final static int BUFFER_SIZE_MUSIC_OLD = 150;

  public final static int[] ACE_BUFFER_SIZES = { 75, 125, 165, 265, 365 };

  public String UTC;

  public String gateway; // string
  public String ipaddress; // string
  public String mac; // string
  public String name;
  public String netmask; // string
  public String proxyaddress; // string
  public int proxyport; // port
  public int waioBaseChannel;
  public int waioDataPort; // port
  public int waioControlPort; // port
  public String waioMode; // string
  public int audioMode = WAIOMODE_STEREO;
  public String waioSerialNumber; // string

  public Channel[] waioChannels;

  public int apbIndex = 0;

  public int aceSetting = -1; // index into ACE_BUFFER_SIZES, -1 when unset
  public int dhcp; // 1 when dhcp is enabled, 0 otherwise
  /**
   * Sum of the "waioUsers" counts; Channel.getBestApbToConnectTo picks the apb with the lowest
   * value.
   */
  public int totalUsersConnected = 0; //used for best server calculation

  public boolean isExpressDevice;

  public Apb( final String utc, final String gateway, final String ipaddress, final String mac,
              final String netmask, final String proxyaddress, final String waioSerialNumber,
              final String waioMode, final int proxyport, final int waioBaseChannel,
              final int waioDataPort, final int waioControlPort, final int aceSetting,
              final int clientFlags, final boolean isDhcp, final Channel[] channels,
              final boolean isExpressDevice )
  {
    this.UTC = utc;
    this.gateway = gateway;
    this.ipaddress = ipaddress;
    this.mac = mac;
    this.netmask = netmask;
    this.proxyaddress = proxyaddress;
    this.waioSerialNumber = waioSerialNumber;
    this.waioMode = waioMode;
    this.audioMode = findAudioMode( waioMode );
    this.proxyport = proxyport;
    this.waioBaseChannel = waioBaseChannel;
    this.waioDataPort = waioDataPort;
    this.waioControlPort = waioControlPort;
    this.aceSetting = aceSetting;
    // Stored as 1 or 0 rather than as a boolean.
    this.dhcp = isDhcp ? 0x1 : 0x0;
    this.waioChannels = channels;
    this.isExpressDevice = isExpressDevice;

    // Each constructed apb pushes its flags into the process-wide static value, subject to the
    // only-increase rule.
    setClientFlags( clientFlags );
  }

  public void setChannels( final Channel[] channels )
  {
    this.waioChannels = channels;
  }

  /**
   * Example: ace index 2 selects 165; a music request of 175 or 150 becomes 165 + 100 = 265, while
   * 75 becomes 165.
   */
  public int getAceBufferSetting( final int bufferSize ) {
    int retval = bufferSize;
    int apb_ace_value = getAceSetting();
    // getAceSetting returns 0 for an unset (-1) value, so an unset apb uses index 0 (75); indexes
    // 5 to 15 fail this check and keep the requested size.
    if( apb_ace_value >= 0  &&  apb_ace_value < ACE_BUFFER_SIZES.length )
    {
      final int buffer_size_ = ACE_BUFFER_SIZES[apb_ace_value];
      if( BUFFER_SIZE_MUSIC == bufferSize  ||  BUFFER_SIZE_MUSIC_OLD == bufferSize )
        retval = buffer_size_ + BUFFER_SIZE_MUSIC_BOOST; // music buffers get a boost
      else
        retval = buffer_size_;
    }
    // Example: a request of 50 with an out-of-range index stays 50 after the check above and is
    // raised to 75 here.
    if( retval < ACE_BUFFER_SIZES[0] ) // don't drop below the smallest ace buffer size
    {
      retval = ACE_BUFFER_SIZES[0];
    }
    return( retval );
  }

  /**
   * @return the lower four bits of the ace value, or 0 when it is not positive
   */
  public int getAceSetting() {
    int aceSetting = 0;
    if( this.aceSetting > 0 ) {
      // Example: 0x13 (19) masks to 3.
      aceSetting = this.aceSetting & 0x000F;
    }
    return aceSetting;
  }

  public boolean isExpressDevice() {
    return isExpressDevice;
  }

  public boolean containsChannel(int subjectChannel)
  {
    boolean retval = false; // true only if the channel is in range and not missing
    if( waioChannels != null && waioChannels.length > 0 )
    {
      // Relies on waioChannels being sorted by channel number, which getApbsFromJson does before
      // calling setChannels.
      final int minBaseChannel = waioChannels[0].channel;
      final int maxBaseChannel = waioChannels[waioChannels.length - 1].channel;

      if(  subjectChannel >= minBaseChannel  &&  subjectChannel <= maxBaseChannel )
      {
        retval = true;
      }

      ArrayList<Integer> mcList = missingChannels.get( ipaddress );
      if( mcList != null && !mcList.isEmpty() )
      {
        if( retval )
          retval = !mcList.contains(subjectChannel - waioBaseChannel);
      }
    }

    return( retval );
  }

  public int getAudioMode() { return audioMode; }

  public static int findAudioMode( final String waioMode )
  {
    // Any value other than "mono" (case ignored), null included, counts as stereo.
    int retval = WAIOMODE_STEREO;
    if( waioMode != null )
    {
      if( waioMode.equalsIgnoreCase(WAIO_MODE_MONO) )
        retval = WAIOMODE_MONO;
    }
    return( retval );
  }

  public static Apb findApbByIp( final String ipaddress, final Apb[] apbs )
  {
    Apb retval = null;
    // Returns the first apb whose address equals ipaddress exactly; a null address, a null or
    // empty array, or no match gives null.
    if( null != ipaddress  &&  null != apbs && apbs.length > 0 )
    {
      for( Apb apb : apbs )
      {
        if( apb.ipaddress == null ) continue;

        if( apb.ipaddress.equals(ipaddress) )
        {
          retval = apb;
          break;
        }
      }
    }
    return( retval );
  }

  public static Apb[] getApbsFromJson(final String jsonData)
  {
    List<Apb> apbs = new ArrayList<Apb>();
    JSONArray apbsJsonArray = getValidJsonArray( jsonData );

    if( apbsJsonArray != null && apbsJsonArray.length() > 0 )
    {
      final int len = apbsJsonArray.length();
      // once an express device is seen, it stays set for the following apbs
      boolean isExpressDevice = false;

      for( int idx = 0; idx < len; idx++ )
      {
        try
        {
          // A JSON null entry is skipped without building an apb.
          if( apbsJsonArray.isNull( idx ) ) {
            continue;
          }

          JSONObject jObj = apbsJsonArray.getJSONObject( idx );

          JSONObject jConfig = null;
          if( jObj != null  &&  jObj.has( "config" ) )
            jConfig = jObj.getJSONObject( "config" );

          // An entry without a "config" object is skipped.
          if( jConfig == null ) continue;

          String utc=null,gateway=null,ipaddress=null,mac=null,
                  netmask=null,proxyaddress=null,
                  waioSerialNumber=null, waioMode=null;
          int proxyport=0,waioBaseChannel=0,waioDataPort=0, waioControlPort=0, aceSetting=0;
          int clientFlags=Apb.FLAG_UNSET;
          //noinspection UnusedAssignment
          boolean dhcp=false;
          // Each of these getString and getInt calls throws JSONException when its key is absent,
          // which skips this entry through the catch below.
          utc = jConfig.getString("UTC");
          gateway = jConfig.getString("gateway");
          ipaddress = jConfig.getString("ipaddress");
          mac = jConfig.getString("mac");
          netmask = jConfig.getString("netmask");
          proxyaddress = jConfig.getString("proxyaddress");
          waioMode = jConfig.getString("waioMode");
          waioSerialNumber = jConfig.getString("waioSerialNumber");

          if( jConfig.has( "useragent" ) && jConfig.getString( "useragent" ).trim().equals( EXPRESS_USER_AGENT ) ) {
            isExpressDevice = true;
          }
          // True only when the key is present and equals 1.
          dhcp = jConfig.has("dhcp") && 0x1 == jConfig.getInt("dhcp");
          proxyport = jConfig.getInt("proxyport");
          waioBaseChannel = jConfig.getInt("waioBaseChannel");
          waioDataPort = jConfig.getInt("waioDataPort");
          waioControlPort = jConfig.getInt("waioControlPort");
          if( jConfig.has( "clientFlags" ) ) {
            clientFlags = jConfig.getInt("clientFlags");
          }

          // An absent "ace" becomes -1, which getAceSetting then reads as index 0, the same as an
          // explicit 0.
          if( jConfig.has( "ace" ) )
            aceSetting = jConfig.getInt("ace");
          else
            aceSetting = -1;


          int totalUsersConnected = 0;
          if( jConfig.has("waioUsers") )
          {
            JSONObject usersObject = jConfig.getJSONObject( "waioUsers" );

            // Only the keys "0" to "15" count: {"0":3,"5":2} gives 5 users.
            for(int chan = 0; chan < 16; chan++ )
            {
              String channelKey = String.valueOf(chan);
              if( usersObject.has( channelKey ) )
              {
                LG.Verbose( TAG, "  adding %d users from %d channel", usersObject.getInt( channelKey ), chan );
                totalUsersConnected += usersObject.getInt( channelKey );
              }
            }
          }
          //find if the channel is missing
          JSONObject waioChannels = jConfig.has("waioChannels") ? jConfig.getJSONObject("waioChannels") : null;
          HashMap<Integer, String> chList = new HashMap<Integer, String>(16);
          // Clears the previous parse's missing indexes for this address, so only the current
          // config marks channels as missing.
          missingChannels.remove( ipaddress );

          if( waioChannels != null )
          {
            for(int chan = 0; chan < 16; chan++ )
            {
              String channelKey = String.valueOf(chan);
              // An absent index key falls through to the missing branch below.
              if( !waioChannels.has( channelKey ) ) {
                channelKey = null;
              }

              if( channelKey != null ) {
                String chName = null;
                try {
                  chName = waioChannels.getString( channelKey );
                } catch( JSONException e ) {
                  // The key is present, so the channel is still treated as present, with an empty
                  // name.
                  LG.Error( TAG, "Failed to get channel name:", e );
                }
                //trim channel name
                if( chName != null && !chName.isEmpty() ) {
                  chName = chName.trim();
                } else {
                  chName = "";
                }

                // chList is new for each entry, so each index is put once.
                if( !chList.containsKey( chan ) ) {
                  chList.put( chan, chName );
                }
              } else {
                // Missing indexes are kept in the static map under this ip address until its next
                // parse, and containsChannel and the placeholder step below read them.
                ArrayList<Integer> mcList = missingChannels.get(ipaddress);
                if( mcList == null ) {
                  mcList = new ArrayList<Integer>();
                }

                mcList.add(chan);
                missingChannels.put( ipaddress, mcList );
              }
            }
          }
          else
          {
            // no channel list: every channel gets an empty name
            for(int chan = 0; chan < 16; ++chan )
            {
              // With no "waioChannels" object, all 16 indexes count as present with empty names
              // and none as missing.
              chList.put( chan, "" );
            }
          }

          LG.Verbose( TAG, "Creating apb for ip addr: %s", ipaddress );
          Apb t = new Apb(utc,gateway,ipaddress,mac,
                  netmask,proxyaddress, waioSerialNumber,waioMode,
                  proxyport,waioBaseChannel,waioDataPort,waioControlPort,
                  aceSetting, clientFlags, dhcp, null, isExpressDevice);
          t.totalUsersConnected = totalUsersConnected;
          LG.Verbose( TAG, "  totalUsersConnected: %d", t.totalUsersConnected );
          //Construct the channels while we have all the apb data handy
          Channel[] chs = new Channel[0];
          // chList is empty only when all 16 keys were absent; chs then stays empty.
          if( !chList.isEmpty() )
          {
            chs = new Channel[ 16 ];

            for( int ch = 0; ch < 16; ch++ )
            {
              String chName = chList.get(ch) != null ? chList.get(ch) : "";

              if (chList.get(ch) != null) {
                // GetChannelFor returns the existing Channel for this base and index and adds this
                // apb to it, or creates and registers a new one.
                chs[ch] = Channel.GetChannelFor( waioBaseChannel, ch, chName, false/*isMissing*/, t );
              } else {
                //missing channels placeholder
                ArrayList<Integer> mcList = missingChannels.get(ipaddress);
                if( mcList != null && mcList.contains(ch) ) {
                  // A missing placeholder is made with base -1 when it is new, and
                  // Channel.ValidateChannels later drops it from the shared list.
                  chs[ch] = Channel.GetChannelFor( waioBaseChannel, ch, chName, true/*isMissing*/, t );
                }
              }
            }
          }

          // express devices always get at least one channel with a non-null name
          if( isExpressDevice ) {
            if( chs == null || chs.length == 0 ) {
              // The fallback channel uses base 0 and index 1.
              chs = new Channel[]{ Channel.GetChannelFor( 0, 1, "", false, t ) };
            }
            if (chs[0].name == null || chs[0].name.isEmpty()) {
              chs[0].name = "";
            }
          }

          // Sorted by Channel.compare, which orders by channel number, as containsChannel's range
          // check needs.
          List<Channel> sortedCh = new ArrayList<Channel>( Arrays.asList( chs ) );
          Collections.sort( sortedCh );
          t.setChannels(sortedCh.toArray( new Channel[ sortedCh.size() ] ));

          apbs.add(t);
        } catch( JSONException e ) {
          LG.Warn( TAG, "FAILED TO PARSE APB: %s", e.getMessage() );
        }
      }
    }

    // Returns null rather than an empty array when no entry parses.
    Apb[] retval = null;

    if( !apbs.isEmpty() ) {
      retval = new Apb[ apbs.size() ];
      retval = apbs.toArray( retval );
      LG.Debug( TAG, "PARSED APB JSON SUCCESS: TOTAL: %d", retval.length );
    }

    // Runs even when nothing parsed; it drops missing channels and any base-0 channel whose apb
    // count differs from the largest such count, then sorts the shared list by base plus index.
    Channel.ValidateChannels();
    Channel.printAllChannels();

    return( retval );
  }

  protected static JSONArray getValidJsonArray( final String jsonData )
  {
    // Returns null when the text is not a JSON array, and getApbsFromJson then returns null.
    JSONArray retval = null;
    try
    {
      retval = new JSONArray( jsonData );
    }
    catch( JSONException e )
    {
      LG.Warn( TAG, "FAILED TO GET JSON ARRAY:", e );
    }
    return( retval );
  }

  @Override
  public int compareTo( Apb another )
  {
    // A null argument sorts after this apb.
    if( another == null ) return -1;
    return this.compare(this, another);
  }

  @Override // base channel
  public int compare( Apb apb1, Apb apb2 )
  {
    // Orders by waioBaseChannel; if either argument is null, the result is -1.
    int retval = -1;

    if( apb1 != null  &&  apb2 != null )
    {
      if( apb1.waioBaseChannel == apb2.waioBaseChannel )
        retval = 0;
      else if( apb1.waioBaseChannel >= apb2.waioBaseChannel )
        retval = 1;
    }

    return( retval );
  }

  @Override
  public boolean equals(Object o)
  {
    boolean retval = false;
    if( null != o )
    {
      if( o instanceof Apb )
      {
        Apb other = ( Apb )o;
        // Two apbs are equal when their base channels match, whatever their addresses.
        if( other.waioBaseChannel == this.waioBaseChannel )
          retval = true;
      }
    }
    return retval;
  }

  @Override
  public String toString() {
    return "Apb{" +
            "UTC='" + UTC + '\'' +
            ", dhcp=" + dhcp +
            ", gateway='" + gateway + '\'' +
            ", ipaddress='" + ipaddress + '\'' +
            ", mac='" + mac + '\'' +
            ", name='" + name + '\'' +
            ", netmask='" + netmask + '\'' +
            ", proxyaddress='" + proxyaddress + '\'' +
            ", proxyport=" + proxyport +
            ", waioBaseChannel=" + waioBaseChannel +
            ", waioDataPort=" + waioDataPort +
            ", waioControlPort=" + waioControlPort +
            ", waioMode='" + waioMode + '\'' +
            ", waioSerialNumber='" + waioSerialNumber + '\'' +
            ", waioChannels=" + Arrays.toString(waioChannels) +
            ", apbIndex=" + apbIndex +
            ", audioMode=" + audioMode +
            "}";
  }
}
