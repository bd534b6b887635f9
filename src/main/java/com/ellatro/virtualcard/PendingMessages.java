/*
 * Routes JSON messages to registered VirtualCard instances by card id and keeps undelivered ones
 * in SharedPreferences. dispatchMessage delivers directly when the card is registered and delivery
 * succeeds; otherwise it queues the message under the card id and retries every registered card
 * through flushMessages, which saves the remaining queues. registerCard adds a card and flushes
 * its own queue. All state is static and every method is synchronized on the class, so the maps
 * are guarded by the class lock. The context comes from the first caller; until one is set,
 * loading and saving do nothing and queues live only in memory.
 */
package com.ellatro.virtualcard;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PendingMessages
{
  private static HashMap<String, VirtualCard> cards = new HashMap<>();
  /**
   * Null until first loaded, so registerCard and dispatchMessage each load saved messages lazily
   * before using it.
   */
  private static HashMap<String, Queue<String>> pendingMessages = null;
  private static Context context = null;

  /**
   * Writes a JSON array of one-key objects, for example [{"card1":["m1","m2"]}], replacing the
   * previously saved value.
   */
  private static synchronized void saveMessages()
  {
    if (context == null)
      return;
    SharedPreferences preferences = context.getSharedPreferences("Messages", 0);
    SharedPreferences.Editor editor = preferences.edit();
    Iterator<Map.Entry<String, Queue<String>>> iterator = pendingMessages.entrySet().iterator();
    JSONArray array = new JSONArray();
    while (iterator.hasNext())
    {
      Map.Entry<String, Queue<String>> entry = iterator.next();
      JSONObject object = new JSONObject();
      JSONArray messages = new JSONArray();
      Iterator<String> messageIterator = entry.getValue().iterator();
      while (messageIterator.hasNext())
      {
        String message = messageIterator.next();
        messages.put(message);
      }
      try
      {
        object.put(entry.getKey(), messages);
        array.put(object);
      }
      catch (JSONException e)
      {
      }
    }
    String json = array.toString();
    // An empty map still yields "[]", so an emptied queue set overwrites the old saved data.
    if ((json != null) && (!json.equals("")))
      editor.putString("messages", json);
    editor.commit();
  }

  static synchronized void registerCard(Context appContext, VirtualCard virtualCard)
  {
    if (context == null)
      context = appContext;
    if (pendingMessages == null)
    {
      loadMessages();
      if (pendingMessages == null)
        pendingMessages = new HashMap<>();
    }
    // A second card with the same id replaces the first, and its queued messages are flushed right
    // away.
    cards.put(virtualCard.getVirtualCardId(), virtualCard);
    flushMessages(virtualCard.getVirtualCardId());
  }

  static synchronized void dispatchMessage(Context appContext, String json)
  {
    if (context == null)
      context = appContext;
    try
    {
      // A missing cardId or message field throws JSONException and the message is dropped without
      // being queued.
      JSONObject object = new JSONObject(json);
      String cardId = object.getString("cardId");
      String message = object.getString("message");
      VirtualCard virtualCard = cards.get(cardId);
      if (virtualCard != null)
      {
        try
        {
          virtualCard.deliverMessage(message);
          return;
        }
        catch (IOException | RuntimeException e)
        {
        }
      }
      if (pendingMessages == null)
      {
        loadMessages();
        if (pendingMessages == null)
          pendingMessages = new HashMap<>();
      }
      Queue<String> queue = pendingMessages.get(cardId);
      if (queue == null)
        queue = new LinkedList<>();
      queue.add(message);
      pendingMessages.put(cardId, queue);
      // Passing null retries all registered cards, not only this one, and ends by saving the
      // queues.
      flushMessages(null);
    }
    catch (JSONException e)
    {
    }
  }

  private static synchronized void flushMessages(String cardId)
  {
    int retries;
    if (cardId != null)
    {
      Queue<String> queue = pendingMessages.get(cardId);
      VirtualCard virtualCard = cards.get(cardId);
      if ((queue != null) && (virtualCard != null))
      {
        retries = 0;
        // The head is only peeked, so it stays queued until delivery succeeds or fails for a
        // reason other than CLASS_BUSY.
        while (!queue.isEmpty())
        {
          try
          {
            virtualCard.deliverMessage(queue.element());
          }
          catch (IOException e)
          {
            // A busy card is retried up to 10 more times at 100 ms intervals while the class lock
            // is held, so other callers wait up to about a second per card.
            if (e.getMessage().equals("CLASS_BUSY"))
            {
              try
              {
                Thread.sleep(100L);
              }
              catch (InterruptedException e1)
              {
              }
              // retry a busy card up to 10 times before giving up
              if (retries < 10)
              {
                ++retries;
                continue;
              }
              break;
            }
          }
          // Reached after success or after an IOException other than CLASS_BUSY, so such a failed
          // message is discarded.
          retries = 0;
          try
          {
            queue.remove();
          }
          catch (NoSuchElementException e)
          {
          }
        }
        if (queue.isEmpty())
          try
          {
            pendingMessages.remove(cardId);
          }
          catch (NoSuchElementException e)
          {
          }
      }
    }
    else
    {
      // Only registered cards are visited; queues for unknown ids stay saved until their card
      // registers.
      Iterator<Map.Entry<String, VirtualCard>> iterator = cards.entrySet().iterator();
      while (iterator.hasNext())
      {
        Map.Entry<String, VirtualCard> entry = iterator.next();
        String key = entry.getKey();
        Queue<String> queue = pendingMessages.get(key);
        VirtualCard virtualCard = cards.get(key);
        if ((queue == null) || (virtualCard == null))
          continue;
        retries = 0;
        while (!queue.isEmpty())
        {
          try
          {
            virtualCard.deliverMessage(queue.element());
          }
          catch (IOException e)
          {
            if (e.getMessage().equals("CLASS_BUSY"))
            {
              try
              {
                Thread.sleep(100L);
              }
              catch (InterruptedException e1)
              {
              }
              if (retries < 10)
              {
                ++retries;
                continue;
              }
              break;
            }
          }
          retries = 0;
          try
          {
            queue.remove();
          }
          catch (NoSuchElementException e)
          {
          }
        }
        if (queue.isEmpty())
          try
          {
            pendingMessages.remove(key);
          }
          catch (NoSuchElementException e)
          {
          }
      }
    }
    saveMessages();
  }

  /**
   * Only the first key of each stored object is read, and an object with no keys is skipped.
   */
  private static synchronized void loadMessages()
  {
    if (context == null)
      return;
    SharedPreferences preferences = context.getSharedPreferences("Messages", 0);
    String json = preferences.getString("messages", null);
    if ((json == null) || (json.equals("")))
      return;
    try
    {
      JSONArray array = new JSONArray(json);
      HashMap<String, Queue<String>> map = null;
      for (short i = 0; i < array.length(); ++i)
      {
        if (map == null)
          map = new HashMap<>();
        JSONObject object = (JSONObject)array.get(i);
        if (!object.keys().hasNext())
          continue;
        String key = object.keys().next();
        JSONArray messages = object.getJSONArray(key);
        Queue<String> queue = null;
        // An empty stored array leaves the queue null, which flushMessages treats as having
        // nothing to deliver.
        for (int j = 0; j < messages.length(); j = (short)(j + 1))
        {
          if (queue == null)
            queue = new LinkedList<>();
          queue.add(messages.getString(j));
        }
        map.put(key, queue);
      }
      // A stored empty array keeps pendingMessages unchanged, so the caller falls back to a new
      // map.
      if (map != null)
        pendingMessages = map;
    }
    catch (JSONException e)
    {
    }
  }
}
