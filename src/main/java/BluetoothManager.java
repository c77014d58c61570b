/*
 * Runs a star-shaped multiplayer link over Bluetooth. A server opens a btspp notifier and accepts
 * up to seven peers into slots 1 to 7, while a client discovers devices, looks for a service
 * record named StackAttack4 and connects to it as slot 0. setState drives the phases, the
 * discovery callbacks feed continueSearch, and run accepts incoming links on a thread of its own.
 * Every message is a byte array whose first four bytes hold a little-endian type and length.
 * sendPacket routes it to one slot, a broadcast group, the local handler or through the host as a
 * relay, and pollChannels, called by a PollThread, reads arriving packets for handlePacket. The
 * slot arrays channels, inputs, outputs and deviceNames are shared by these threads and indexed by
 * the same slot number.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothManager implements DiscoveryListener, Runnable {
   protected StackAttack4 app;
   public String playerName;
   /**
    * Three bytes per slot, copied into bytes 5 to 7 of every player packet (type 23) sent and
    * overwritten from each one received.
    */
   public byte[][] deviceIds;
   /**
    * Player names by slot; a null entry means no known player there, and both the join
    * announcements and the teardown test and clear it.
    */
   public String[] deviceNames;
   public boolean[] ready;
   public boolean[] connected;
   public int returnScreen;
   public DataInputStream[] inputs;
   public DataOutputStream[] outputs;
   /**
    * Per-slot link: a ServiceRecord found by a search but not yet opened, an open StreamConnection
    * or L2CAPConnection, or null when the slot is free. On a server slot 0 stays null, because it
    * is the server itself.
    */
   protected Object[] channels;
   /**
    * Own slot number: -1 until assigned, 0 on a server, and the value from a welcome packet (type
    * 21) on a client.
    */
   public int localId;
   public String[][] deviceInfo;
   public boolean active;
   protected PollThread pollThread;
   protected LocalDevice localDevice;
   protected DiscoveryAgent discoveryAgent;
   /**
    * Devices queued by deviceDiscovered and popped one per service search by continueSearch.
    */
   protected Stack pendingDevices;
   protected int searchId;
   protected Vector searchIds;
   /**
    * Advertised in the server URL; clients do not search by it but match records on their service
    * name.
    */
   protected final UUID serviceUuid = new UUID("9a15db017b914ace927b86e5fe64c059", false);
   /**
    * Server notifier while hosting; run keeps accepting for as long as it is non-null.
    */
   protected Connection connection;
   protected Thread thread;
   private final StackAttack4 host;

   public BluetoothManager(StackAttack4 host, StackAttack4 app) {
      this.host = host;
      this.app = null;
      this.channels = new Object[8];
      this.inputs = new DataInputStream[8];
      this.outputs = new DataOutputStream[8];
      this.deviceNames = new String[8];
      this.deviceIds = new byte[8][3];
      this.playerName = "";
      this.localId = -1;
      this.deviceInfo = new String[8][2];
      this.connected = new boolean[8];
      this.ready = new boolean[8];
      this.pendingDevices = new Stack();
      this.searchId = 0;
      this.searchIds = new Vector();
      this.app = app;
      this.playerName = "SuperStackAttack";

      for (int i = 0; i < 8; ++i) {
         this.ready[i] = false;
         this.connected[i] = false;
      }

      this.returnScreen = 99;
      // State 1 fetches the local device and discovery agent, which later states use without
      // checking for null.
      this.setState(1);
      // started once app and state are set: a poll thread that finds no state ends at once
      this.pollThread = new PollThread(this.host, this);
   }

   public void run() {
      try {
         // A closed notifier makes acceptAndOpen throw, which ends this loop through the catch
         // below.
         while (this.connection != null) {
            Object accepted = null;
            if (this.connection instanceof L2CAPConnectionNotifier) {
               accepted = ((L2CAPConnectionNotifier)this.connection).acceptAndOpen();
            }

            if (this.connection instanceof StreamConnectionNotifier) {
               accepted = ((StreamConnectionNotifier)this.connection).acceptAndOpen();
            }

            if (accepted != null) {
               this.acceptConnection(accepted, false);
            }
         }
      } catch (Exception e) {
      }

   }

   public void setState(int newState) {
      // Exit work for the old state runs before the new state is entered, and listeners get event
      // 13 for the old state and event 12 for the new one.
      int oldState = this.host.linkState;

      try {
         this.app.onEvent(13, oldState, null, null);
         switch(oldState) {
         // Leaving state 65796 cancels the running inquiry.
         case 65796:
            try {
               this.discoveryAgent.cancelInquiry(this);
            } catch (Exception e) {
            }
            break;
         // Leaving hosting state 1048833 closes the notifier, so run stops accepting.
         case 1048833:
            if (this.connection != null) {
               this.connection.close();
               this.connection = null;
            }

            this.thread = null;
         }

         this.host.linkState = newState;
         this.app.onEvent(12, newState, null, null);
         switch(newState) {
         // State 2 broadcasts a disconnect (type 30) to every other slot and then falls through to
         // the common handling below.
         case 2:
            this.sendPacket(32, this.localId, 30, 0, null);
         case 0:
         default:
            switch(newState) {
            case 1:
               this.localDevice = LocalDevice.getLocalDevice();
               this.discoveryAgent = this.localDevice.getDiscoveryAgent();
               break;
            // 65794 passes straight on to 65796, which starts the inquiry.
            case 65794:
               this.setState(65796);
               break;
            // Both search states pop the next queued device, or finish the search when none are
            // left.
            case 65795:
            case 65797:
               this.continueSearch();
               break;
            case 65796:
               this.discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
               break;
            case 1048833:
               // Opening this btspp URL on localhost creates the server notifier that run accepts
               // on.
               String url = "btspp://localhost:" + this.serviceUuid.toString() + ";name=" + "StackAttack4";
               this.connection = Connector.open(url);
               this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);

               // Resets every slot before hosting; slot 0 then holds the host's own name with no
               // channel.
               for(int slot = 0; slot < 8; ++slot) {
                  this.channels[slot] = null;
                  this.deviceNames[slot] = null;
                  this.inputs[slot] = null;
                  this.outputs[slot] = null;
               }

               this.deviceNames[0] = this.host.connection.playerName;
               this.channels[0] = null;
               this.localId = 0;
               // Accepting runs on a separate thread because acceptAndOpen blocks.
               this.thread = new Thread(this);
               this.thread.start();
               // Recreates the poller if an earlier one has already ended.
               if (this.pollThread == null) {
                  this.pollThread = new PollThread(this.host, this);
               }
            }
         }
      } catch (Exception e) {
         // Any failure in a transition is reported as event 14 with the exception.
         this.app.onEvent(14, 0, e, null);
      }

   }

   /**
    * Sends a disconnect to every slot except its own, then passes through state 2, which sends it
    * again, and ends in state 0.
    */
   public void resetConnections() {
      this.sendPacket(32, this.localId, 30, 0, null);
      this.setState(2);
      this.setState(0);
   }

   /**
    * Runs one step of the service search. Each call starts a search on one queued device, and
    * serviceSearchCompleted calls back here, so devices are searched one after another until the
    * stack is empty.
    */
   protected void continueSearch() {
      if (!this.pendingDevices.empty()) {
         try {
            RemoteDevice device = (RemoteDevice)this.pendingDevices.pop();
            // Asks for attributes 0, 1, 4 and 256 of records with the short UUID 1101;
            // servicesDiscovered reads 256 as the name and 1 as the class list.
            this.searchId = this.discoveryAgent.searchServices(new int[]{0, 1, 4, 256}, new UUID[]{new UUID("1101", true)}, device, this);
            this.searchIds.addElement(new Integer(this.searchId));
         } catch (Exception e) {
            this.app.onEvent(14, 0, e, null);
         }
      } else {
         try {
            switch(this.host.linkState) {
            // With nothing queued in state 65795, a new inquiry is started.
            case 65795:
               this.setState(65796);
               break;
            case 65797:
               boolean anyConnected = false;

               for(int slot = 0; slot < 8; ++slot) {
                  if (this.channels[slot] != null) {
                     anyConnected = true;
                     break;
                  }
               }

               // In state 65797 the search ends: event 2 if any slot got a matching record,
               // otherwise event 1.
               this.host.linkState = 65539;
               this.app.onEvent(anyConnected ? 2 : 1, 0, null, null);
            }
         } catch (Exception e) {
            this.app.onEvent(14, 0, e, null);
         }
      }

   }

   public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
      try {
         // Queues only devices whose major class has bit 512 set; the others are ignored.
         if ((deviceClass.getMajorDeviceClass() & 512) != 0) {
            this.pendingDevices.push(device);
         }
      } catch (Exception e) {
      }

   }

   /**
    * A terminated inquiry is ignored here. For a finished one, linkState is set to 65539 first, so
    * setState does not see 65796 as the old state and does not cancel an inquiry that has already
    * ended.
    */
   public void inquiryCompleted(int discoveryType) {
      if (discoveryType != DiscoveryListener.INQUIRY_TERMINATED) {
         this.host.linkState = 65539;
         this.setState(65797);
      }

   }

   /**
    * Takes at most one record per call. The first record named StackAttack4 that has a class list
    * goes into the lowest free slot and is reported as event 3 with the device's friendly name.
    */
   public void servicesDiscovered(int transactionId, ServiceRecord[] records) {
      try {
         for(int i = 0; i < records.length; ++i) {
            DataElement nameElement = records[i].getAttributeValue(256);
            // A record without a name gets a placeholder, which does not equal the service name,
            // so it is skipped.
            String name = nameElement == null ? "<no name>" : (String)nameElement.getValue();
            DataElement classesElement = records[i].getAttributeValue(1);
            Enumeration classes = classesElement == null ? null : (Enumeration)classesElement.getValue();
            if (name != null && classes != null && name.equals("StackAttack4")) {
               int freeSlot = -1;

               for(int slot = 0; slot < 8; ++slot) {
                  if (this.channels[slot] == null) {
                     freeSlot = slot;
                     break;
                  }
               }

               if (freeSlot != -1) {
                  // The slot holds the record itself; acceptConnection opens it when it is passed
                  // this record.
                  this.channels[freeSlot] = records[i];
                  String friendlyName = null;

                  try {
                     friendlyName = records[i].getHostDevice().getFriendlyName(true);
                  } catch (Exception e) {
                     friendlyName = "<unknown>";
                  }

                  this.app.onEvent(3, freeSlot, records[i], friendlyName);
               }
               // The loop stops at the first matching record, even when no slot was free.
               break;
            }
         }
      } catch (Exception e) {
      }

   }

   public void serviceSearchCompleted(int transactionId, int responseCode) {
      this.continueSearch();
   }

   /**
    * Sets up one link. An incoming link (outgoing false) takes the lowest free slot from 1 to 7
    * and is sent the welcome, the player list and a time packet. An outgoing link (true) clears
    * all slots, stores the host in slot 0 and is sent only the time packet. Returns false when no
    * slot is free or any step throws, reporting the exception as event 14.
    */
   public boolean acceptConnection(Object target, boolean outgoing) {
      DataInputStream input = null;
      DataOutputStream output = null;
      byte slot = -1;

      try {
         if (!outgoing) {
            for(int i = 1; i < 8; ++i) {
               if (this.channels[i] == null) {
                  slot = (byte)i;
                  break;
               }
            }

            // All seven peer slots are taken, so the new connection is closed and refused.
            if (slot == -1) {
               ((Connection)target).close();
               return false;
            }
         } else {
            slot = 0;

            for(int i = 0; i < 8; ++i) {
               this.channels[i] = null;
               this.inputs[i] = null;
               this.outputs[i] = null;
            }

            // Outgoing joins move into state 65541 before the link is opened.
            this.setState(65541);
         }

         // A ServiceRecord from a search is opened here through its URL, without authentication or
         // encryption.
         if (target instanceof ServiceRecord) {
            try {
               target = Connector.open(((ServiceRecord)target).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
            } catch (Exception e) {
               throw e;
            }
         }

         // Only stream links get data streams; an L2CAPConnection is used directly by sendPacket
         // and pollChannels.
         if (target instanceof StreamConnection) {
            StreamConnection stream = (StreamConnection)target;
            input = stream.openDataInputStream();
            output = stream.openDataOutputStream();
         }

         if (slot == -1) {
            return false;
         }

         this.inputs[slot] = input;
         this.outputs[slot] = output;
         this.channels[slot] = target;
         byte[] nameBytes = null;
         if (!outgoing) {
            byte[] welcome = new byte[5];
            welcome[4] = slot;
            // The welcome packet, type 21, carries the assigned slot in byte 4; the client takes
            // it as its localId.
            this.sendPacket(slot, this.host.connection.localId, 21, 1, welcome);

            // tell the new peer about every known player
            for(byte other = 0; other < 8; ++other) {
               if (this.deviceNames[other] != null) {
                  try {
                     ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                     DataOutputStream writer = new DataOutputStream(buffer);
                     writer.writeUTF(this.deviceNames[other]);
                     nameBytes = buffer.toByteArray();
                     writer.close();
                  } catch (Exception e) {
                  }

                  // For a name of three ASCII letters writeUTF gives 5 bytes, so length is 13 and
                  // the array 17: the header, the slot, three id bytes, a four-byte little-endian
                  // size and the UTF data from byte 12.
                  int length = 8 + nameBytes.length;
                  byte[] packet = new byte[length + 4];
                  packet[4] = other;
                  System.arraycopy(this.deviceIds[other], 0, packet, 5, 3);
                  packet[8] = (byte)(nameBytes.length & 255);
                  packet[9] = (byte)(nameBytes.length >>> 8 & 255);
                  packet[10] = (byte)(nameBytes.length >>> 16 & 255);
                  packet[11] = (byte)(nameBytes.length >>> 24 & 255);
                  System.arraycopy(nameBytes, 0, packet, 12, nameBytes.length);
                  this.sendPacket(slot, this.host.connection.localId, 23, length, packet);
               }
            }
         }

         // Type 10 carries the local clock in milliseconds as eight little-endian bytes in bytes 4
         // to 11.
         long now = System.currentTimeMillis();
         byte[] timePacket = new byte[12];
         timePacket[4] = (byte)(now & 255L);
         timePacket[5] = (byte)(now >>> 8 & 255L);
         timePacket[6] = (byte)(now >>> 16 & 255L);
         timePacket[7] = (byte)(now >>> 24 & 255L);
         timePacket[8] = (byte)(now >>> 32 & 255L);
         timePacket[9] = (byte)(now >>> 40 & 255L);
         timePacket[10] = (byte)(now >>> 48 & 255L);
         timePacket[11] = (byte)(now >>> 56 & 255L);
         this.sendPacket(slot, this.host.connection.localId, 10, 8, timePacket);
         // A poller is needed from now on to read this link.
         if (this.pollThread == null) {
            this.pollThread = new PollThread(this.host, this);
         }

         return true;
      } catch (Exception e) {
         this.app.onEvent(14, 0, e, null);
         return false;
      }
   }

   /**
    * Called every 25 ms by the PollThread. Drains every waiting packet from each slot, from 7 down
    * to 0, and hands it to handlePacket with the slot as sender.
    */
   public void pollChannels() {
      for(int slot = 8; --slot >= 0; ) {
         if (this.channels[slot] != null) {
            DataInputStream input = this.inputs[slot];

            try {
               while(true) {
                  byte[] packet = new byte[48];
                  // An L2CAP packet is received whole into the 48-byte buffer, header included.
                  if (this.channels[slot] instanceof L2CAPConnection) {
                     L2CAPConnection l2cap = (L2CAPConnection)this.channels[slot];
                     if (!l2cap.ready()) {
                        break;
                     }

                     l2cap.receive(packet);
                  }

                  // Stream packets are framed as two big-endian shorts, type then length, followed
                  // by length payload bytes.
                  if (this.channels[slot] instanceof StreamConnection) {
                     if (input.available() == 0) {
                        break;
                     }

                     short readType = input.readShort();
                     short readLength = input.readShort();
                     // A negative length is treated as a broken link.
                     if (readLength < 0) {
                        throw new IOException();
                     }

                     packet = new byte[4 + readLength];

                     int count;
                     // read may return fewer bytes than asked, so this loops until the whole
                     // payload is in; end of stream throws.
                     for(int offset = 0; offset < readLength; offset += count) {
                        count = input.read(packet, 4 + offset, readLength - offset);
                        if (count < 0) {
                           throw new IOException();
                        }
                     }

                     // Rebuilds the little-endian header so that both link kinds give handlePacket
                     // the same layout.
                     packet[0] = (byte)(readType & 255);
                     packet[1] = (byte)(readType >>> 8 & 255);
                     packet[2] = (byte)(readLength & 255);
                     packet[3] = (byte)(readLength >>> 8 & 255);
                  }

                  // Adding 256 modulo 256 turns each signed byte into 0 to 255 before the bytes
                  // are joined; for example, bytes -12 and 1 give 244 + 256 = 500.
                  short type = (short)((packet[0] + 256) % 256 | (packet[1] + 256) % 256 << 8);
                  short length = (short)((packet[2] + 256) % 256 | (packet[3] + 256) % 256 << 8);
                  // Type 0 ends the loop. A slot that still holds a ServiceRecord matches neither
                  // link kind, so its buffer stays zero and the slot is passed over this way.
                  if (type == 0) {
                     break;
                  }

                  this.handlePacket(type, (byte)slot, length, packet);
               }
            } catch (IOException e) {
               // A read failure sends a type 30 to the slot, and sendPacket then closes its
               // streams and clears it.
               this.sendPacket(slot, this.localId, 30, 0, null);
            } catch (Exception e) {
            }
         }
      }

   }

   /**
    * Types below 256 are link control and are handled here; higher types, such as text type 500,
    * go to the app's onMessage. from is the slot the packet arrived on.
    */
   public void handlePacket(short type, byte from, short length, byte[] data) {
      int size;
      byte[] bytes;
      byte slot;
      if (type < 256) {
         switch(type) {
         // Type 20 is a client's name, sent after its welcome: it is stored, reported as event 10
         // and announced to all slots as type 23.
         case 20:
            try {
               // Four-byte little-endian size of the UTF data that starts at byte 9.
               size = (data[5] + 256) % 256 | (data[6] + 256) % 256 << 8 | (data[7] + 256) % 256 << 16 | (data[8] + 256) % 256 << 24;
               ByteArrayInputStream buffer = new ByteArrayInputStream(data, 9, size);
               DataInputStream reader = new DataInputStream(buffer);
               this.deviceNames[from] = reader.readUTF();
               reader.close();
            } catch (Exception e) {
            }

            this.app.onEvent(10, from, null, this.deviceNames[from]);
            // room for a 12-character name: at most 2 + 36 bytes of UTF
            bytes = new byte[50];
            bytes[4] = from;
            System.arraycopy(this.deviceIds[from], 0, bytes, 5, 3);

            try {
               byte[] nameBytes = null;

               try {
                  ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                  DataOutputStream writer = new DataOutputStream(buffer);
                  writer.writeUTF(this.deviceNames[from]);
                  nameBytes = buffer.toByteArray();
                  writer.close();
               } catch (Exception e) {
               }

               bytes[8] = (byte)(nameBytes.length & 255);
               bytes[9] = (byte)(nameBytes.length >>> 8 & 255);
               bytes[10] = (byte)(nameBytes.length >>> 16 & 255);
               bytes[11] = (byte)(nameBytes.length >>> 24 & 255);
               System.arraycopy(nameBytes, 0, bytes, 12, nameBytes.length);
            } catch (Exception e) {
            }

            // Group 64 includes the server's own slot, so the server also gets this packet through
            // handlePacket and reports event 8.
            this.sendPacket(64, this.host.connection.localId, 23, 46, bytes);
            break;
         // Type 21 is the welcome: byte 4 is taken as localId if it is 0 to 7, and the client
         // answers the host in slot 0 with its own name as type 20.
         case 21:
            if (data[4] < 0 || data[4] >= 8) {
               break;
            }

            this.localId = data[4];
            bytes = null;

            try {
               ByteArrayOutputStream buffer = new ByteArrayOutputStream();
               DataOutputStream writer = new DataOutputStream(buffer);
               writer.writeUTF(this.playerName);
               bytes = buffer.toByteArray();
               writer.close();
            } catch (Exception e) {
            }

            // Same layout as case 20 reads: slot in byte 4, size in bytes 5 to 8, UTF from byte 9.
            // For example, a four-letter name gives 6 UTF bytes, a payload of 11 and an array of
            // 15.
            byte[] reply = new byte[5 + bytes.length + 4];
            reply[4] = (byte)this.localId;
            reply[5] = (byte)(bytes.length & 255);
            reply[6] = (byte)(bytes.length >>> 8 & 255);
            reply[7] = (byte)(bytes.length >>> 16 & 255);
            reply[8] = (byte)(bytes.length >>> 24 & 255);
            System.arraycopy(bytes, 0, reply, 9, bytes.length);
            this.sendPacket(0, this.host.connection.localId, 20, 5 + bytes.length, reply);
            this.app.linkState = 65536;
            this.app.onEvent(11, 0, null, null);
            break;
         case 22:
            this.app.onEvent(6, 0, null, null);
            break;
         // Type 23 announces a player: byte 4 is the slot, bytes 5 to 7 its id, bytes 8 to 11 the
         // UTF size and the name starts at byte 12; event 8 follows.
         case 23:
            slot = data[4];
            if (slot < 0 || slot >= 8) {
               break;
            }

            System.arraycopy(data, 5, this.deviceIds[slot], 0, 3);

            try {
               size = (data[8] + 256) % 256 | (data[9] + 256) % 256 << 8 | (data[10] + 256) % 256 << 16 | (data[11] + 256) % 256 << 24;
               ByteArrayInputStream buffer = new ByteArrayInputStream(data, 12, size);
               DataInputStream reader = new DataInputStream(buffer);
               this.deviceNames[slot] = reader.readUTF();
               reader.close();
            } catch (Exception e) {
            }

            if (type == 23) {
               this.app.onEvent(8, slot, null, this.deviceNames[slot]);
            }
            break;
         // Type 24 names a slot that left; its name is cleared and passed on with event 9.
         case 24:
            short leaving = data[4];
            if (leaving < 0 || leaving >= 8) {
               break;
            }

            String leftName = this.deviceNames[leaving];
            this.deviceNames[leaving] = null;
            this.app.onEvent(9, leaving, null, leftName);
            break;
         // A disconnect from a peer is answered with one, and sending that answer also closes the
         // slot here.
         case 30:
            this.sendPacket(from, this.host.connection.localId, 30, 0, null);
            break;
         case 40:
            // relayed packet: unwrap and forward to its real target
            int target = data[4] & 255;
            byte source = data[5];
            // A relay is forwarded only if its claimed source is the slot it came in on.
            if (source != from) {
               break;
            }

            type = (short)((data[6] + 256) % 256 | (data[7] + 256) % 256 << 8);
            length = (short)((data[8] + 256) % 256 | (data[9] + 256) % 256 << 8);
            // Shifts the inner packet down to offset 0, so its payload starts at byte 4 again; the
            // forwarded packet keeps the original sender as from.
            System.arraycopy(data, 6, data, 0, data.length - 6);
            this.sendPacket(target, source, type, length, data);
            break;
         default:
         }
      } else {
         this.app.onMessage(type, from, length, data);
      }

   }

   /**
    * Routes one packet. data must hold four header bytes before the payload, and null means an
    * empty packet. 'to' is a slot 0 to 7 or a group with a bit of 240 set: 32 reaches every slot
    * with a link, plus the own slot, except from, while 64 reaches all of them. Flag 4096 sends
    * the packet through the host. Any type 30 sent to a single slot also closes that slot locally
    * afterwards.
    */
   public void sendPacket(int to, int from, int type, int length, byte[] data) {
      try {
         if (data == null) {
            data = new byte[4];
         }

         data[0] = (byte)(type & 255);
         data[1] = (byte)(type >>> 8 & 255);
         data[2] = (byte)(length & 255);
         data[3] = (byte)(length >>> 8 & 255);
         // flag 0x1000 wraps the packet into a relay packet (type 40) sent to the host
         if ((to & 4096) != 0) {
            // Relay layout: the target goes in byte 4, the own slot in byte 5 and the whole
            // original packet from byte 6, so the payload grows by 6. For example, a text to group
            // 32 becomes a type 40 packet addressed to slot 0, with 32 in byte 4.
            byte[] wrapped = new byte[6 + data.length + 4];
            if (length > 0) {
               System.arraycopy(data, 0, wrapped, 6, data.length);
            }

            data = wrapped;
            type = 40;
            length += 6;
            data[0] = 40;
            data[1] = 0;
            data[2] = (byte)(length & 255);
            data[3] = (byte)(length >>> 8 & 255);
            data[4] = (byte)(to & 255);
            data[5] = (byte)this.localId;
            to = 0;
         }

         if ((to & 240) != 0) {
            int slot = 8;

            while(true) {
               --slot;
               if (slot < 0) {
                  break;
               }

               if ((to != 32 || slot != from) && (this.channels[slot] != null || slot == this.localId)) {
                  // Each member gets the same array through the single-slot path, with the local
                  // id as from.
                  this.sendPacket(slot, this.host.connection.localId, type, length, data);
               }
            }
         } else if (to == this.localId) {
            // Packets for the own slot are handled at once, without a link.
            this.handlePacket((short)type, (byte)this.localId, (short)length, data);
         } else if (this.channels[to] != null) {
            // L2CAP sends the whole array, including the little-endian header.
            if (this.channels[to] instanceof L2CAPConnection) {
               ((L2CAPConnection)this.channels[to]).send(data);
            }

            // Stream links write a big-endian type and length and then only the payload, which is
            // the framing pollChannels reads.
            if (this.channels[to] instanceof StreamConnection) {
               DataOutputStream output = this.outputs[to];
               // Locked on the stream so that packets from different threads do not interleave.
               synchronized(output) {
                  output.writeShort((short)type);
                  output.writeShort((short)length);
                  if (length > 0) {
                     output.write(data, 4, length);
                  }

                  output.flush();
               }
            }
         }
      } catch (Exception e) {
         // A failed send disconnects that target, unless the failing packet was already a
         // disconnect, which keeps this from recursing without end.
         if (type != 30) {
            this.sendPacket(to, this.localId, 30, 0, null);
         }
      }

      try {
         switch(type) {
         // After a disconnect is sent to a single slot, that slot's streams and connection are
         // closed and its name is cleared.
         case 30:
            if (to >= 0 && to < 8) {
               try {
                  if (this.inputs[to] != null) {
                     this.inputs[to].close();
                     this.inputs[to] = null;
                  }

                  if (this.outputs[to] != null) {
                     this.outputs[to].close();
                     this.outputs[to] = null;
                  }

                  if (this.channels[to] != null) {
                     ((Connection)this.channels[to]).close();
                  }
               } catch (Exception e) {
               }

               this.channels[to] = null;
               this.deviceNames[to] = null;
               byte[] notice;
               // With bit 1048576 set, as in hosting state 1048833, the other players get a type
               // 24 leave notice; with bit 65536 set, the app gets event 5 instead.
               if ((this.host.linkState & 1048576) != 0) {
                  notice = new byte[5];
                  notice[4] = (byte)to;
                  this.sendPacket(64, this.localId, 24, 1, notice);
               } else if ((this.host.linkState & 65536) != 0) {
                  this.app.onEvent(5, 0, null, this.deviceNames[0]);
               }
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * Sends a text as type 500 through the host relay. The payload holds the from slot in byte 4,
    * the UTF size in bytes 5 to 8 and the UTF bytes from byte 9; for example, "Hi" gives 4 UTF
    * bytes, a payload of 9 and an array of 13.
    */
   public void sendText(int to, int from, String text) {
      byte[] textBytes = null;

      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream writer = new DataOutputStream(buffer);
         writer.writeUTF(text);
         textBytes = buffer.toByteArray();
         writer.close();
      } catch (Exception e) {
      }

      byte[] packet = new byte[5 + textBytes.length + 4];
      packet[4] = (byte)from;
      packet[5] = (byte)(textBytes.length & 255);
      packet[6] = (byte)(textBytes.length >>> 8 & 255);
      packet[7] = (byte)(textBytes.length >>> 16 & 255);
      packet[8] = (byte)(textBytes.length >>> 24 & 255);
      System.arraycopy(textBytes, 0, packet, 9, textBytes.length);
      // Type 500 is above 255, so the receiver passes it to onMessage.
      this.sendPacket(4096 | to, this.host.connection.localId, 500, 5 + textBytes.length, packet);
   }

   /**
    * Sends text 31 of the host's table, either to group 32 when entry 0 is connected and its info
    * field reads 64, or to each connected entry's numeric target. Returns whether anything was
    * sent.
    */
   public boolean sendToConnected() {
      boolean sent = false;
      if (this.host.connection.connected[0] && Integer.parseInt(this.host.connection.deviceInfo[0][1]) == 64) {
         this.sendText(32, this.localId, this.host.texts[31][0]);
         sent = true;
      } else {
         for(int i = 0; i < 8; ++i) {
            if (this.host.connection.connected[i]) {
               // The target is parsed from the info string, so a non-numeric value throws
               // NumberFormatException out of this method.
               this.sendText((byte)Integer.parseInt(this.host.connection.deviceInfo[i][1]), this.localId, this.host.texts[31][0]);
               sent = true;
            }
         }
      }

      return sent;
   }
}
