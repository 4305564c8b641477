/*
 * Base for observable subjects: keeps an ordered observer list without duplicates and, on Notify,
 * calls each observer's Update with this subject's id.
 */
package cn.fentelin.ufile.subject;

import java.util.ArrayList;
import java.util.List;

public abstract class  Subject {

    private List<IObserver> observers = new ArrayList<>();
    protected int id;

    public Subject(int id){
        this.id = id;
    }

    public void Attach(IObserver observer){
        if(!observers.contains(observer)){
            observers.add(observer);
        }
    }

    public void  Detach(IObserver observer){
        observers.remove(observer);
    }

    public void Notify(){
        for (IObserver o : observers) {
            o.Update(id);
        }
    }
}
